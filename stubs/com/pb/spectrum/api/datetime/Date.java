// Stand-in for the platform's Date field value type. Only its class is named here.
package com.pb.spectrum.api.datetime;

public class Date {
}
