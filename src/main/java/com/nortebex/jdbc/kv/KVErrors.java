/*
 * Enumerates the key-value component's SQL errors and warnings, each with a SQLSTATE and a numeric
 * code derived from its position. Messages are looked up by constant name in the driver's message
 * source, registered once for this component, and the numeric code is spliced into the message
 * text before it becomes an SQLException or SQLWarning.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.core.VDriver;
import com.nortebex.dsi.core.impl.DSIDriverSingleton;
import com.nortebex.dsi.core.impl.DSIMessageSource;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.support.exceptions.ExceptionType;
import com.nortebex.util.ServerErrorData;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Locale;

/**
 * Codes follow declaration order: NoSuchColumn is 102000 and PoolWaitInterrupted 102013, so
 * inserting or reordering constants changes the codes of later ones.
 */
enum KVErrors
{

  NoSuchColumn("42703"),
  InvalidColumnName("42602"),
  InvalidTableName("42V01"),
  TypeNotSupported("0A000"),
  NotEnoughPredicates("22000"),
  NoCompatibleProjections("42V21"),
  VGetClosed("HY000"),
  RoutableConnectionClosed("HY000"),
  ClusterFailedNoConnections("08006"),
  GetRetriedAsMultinode("01000"),
  ConnectionFailedGetRetried("01V02"),
  ConnectionFailedMetadataRetried("01V02"),
  ConsistentReadNotStarted("55000"),
  PoolWaitInterrupted("57014");

  private final int errorCode;
  private final String sqlState;
  private final ExceptionType sdkExceptionType;

  KVErrors(String sqlState)
  {
    // KV_ERRCODE_BASE is a compile-time constant, so it can be read here even though it is
    // declared after the constants.
    this.errorCode = KV_ERRCODE_BASE + ordinal();
    this.sqlState = sqlState;
    this.sdkExceptionType = ServerErrorData.getExceptionTypeForSQLState(sqlState);
  }

  private static final int KV_COMPONENT_ID = 102;
  private static final int KV_ERRCODE_BASE = 102000;

  private static final DSIMessageSource msgSrc = VDriver.s_msgSrc;
  static
  {
    msgSrc.registerMessages(
        KVErrors.class.getName(), KV_COMPONENT_ID, "VJDBC");
  }

  public SQLException makeException(Object... messageArgs)
  {
    return makeException(null, messageArgs);
  }

  private String getErrorText(Object... messageArgs)
  {
    Locale locale = DSIDriverSingleton.getInstance().getLocale();
    // The message is looked up by the constant's name under this component's id.
    String message =
      msgSrc.loadMessage(locale, KV_COMPONENT_ID, toString(), messageArgs);

    // Insert the error code after the message prefix.
    StringBuilder builder = new StringBuilder(message.length()
      + 3 + 6);
    try
    {
      // The code goes after the first 16 characters: a 40-character message becomes its first 16
      // characters, "(102005) ", then the remaining 24.
      builder.append(message, 0, 16);
      builder.append("(");
      builder.append(errorCode);
      builder.append(") ");
      // The bounds check in the first append fails before anything is written for a message under
      // 16 characters, so the catch appends the whole message to an empty builder.
      builder.append(message, 16, message.length());
    }
    catch (IndexOutOfBoundsException e)
    {
      // Ignore error and return original message
      builder.append(message);
    }

    return builder.toString();
  }

  public SQLException makeException(Exception ex, Object... messageArgs)
  {
    String message = getErrorText(messageArgs);

    SQLException exception = ExceptionConverter.getInstance().toSQLException(sqlState,
      message, errorCode, sdkExceptionType);
    // The cause is attached only when one was passed.
    if(ex != null)
      exception.initCause(ex);
    return exception;
  }

  public SQLWarning makeWarning(Exception ex, Object... messageArgs)
  {
    String message = getErrorText(messageArgs);

    return new SQLWarning(message, sqlState, errorCode, ex);
  }

  public SQLWarning makeWarning(Object... messageArgs)
  {
    return makeWarning(null, messageArgs);
  }
}
