/*
 * Contract for checkers: each method takes a string value and returns a processed string.
 */
package com.dorretia.mmbdf.service.illegalfilter.checker.api;

public interface IIllegalChecker {

    String doCheck(String value);

    String recover(String value);

}
