// Stand-in for the host's kinds of validation error, by what the error is about.
package com.pb.spectrum.platform.server.common.validation;

public enum ValidationErrorType { Activity, Channel, Column, Dataflow, Exception, Field, Processflow, Report, Service, Stage, Transition }
