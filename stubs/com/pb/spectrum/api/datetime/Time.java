// Stand-in for the platform's Time field value type. Only its class is named here.
package com.pb.spectrum.api.datetime;

public class Time {
}
