// Stand-in for the host's product job executor. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.api.product.job;

public class ProductJobExecutor {
}
