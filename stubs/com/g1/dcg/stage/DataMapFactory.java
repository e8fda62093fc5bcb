// Stand-in for the host's stage data map factory. Plain: the CAR context only receives it as a platform bean.
package com.g1.dcg.stage;

public class DataMapFactory {
}
