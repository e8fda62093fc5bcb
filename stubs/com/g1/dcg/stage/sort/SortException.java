// Stand-in for the sort stage's failure.
package com.g1.dcg.stage.sort;

public class SortException extends Exception {
}
