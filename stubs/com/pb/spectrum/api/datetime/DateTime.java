// Stand-in for the platform's DateTime field value type. Only its class is named here.
package com.pb.spectrum.api.datetime;

public class DateTime {
}
