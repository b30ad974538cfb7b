/*
 * Outcome values for MQ exception handling: either success or failure.
 */
package com.draleto.ags.utility.mq.exception;

public enum MQExceptionResult {

  SUCCESS,
  FAILURE
}
