// Stand-in for the host's glossary type manager. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.api.glossary;

public class GlossaryTypeManager {
}
