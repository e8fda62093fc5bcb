// Stand-in for the host's data bean converter. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.api.persistence.model;

public class DataBeanConverter {
}
