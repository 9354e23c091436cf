/*
 * Lists the types of response and request messages; each message class reports one of them through
 * getType, and responses come before requests.
 */
package com.nortebex.io;

// Types of the protocol's request and response messages
public enum MessageType
{
    // Responses
    Error, Notice, AuthOk, AuthK5, AuthPassword, AuthCrypt, AuthMD5, AuthSCM, AuthGSS, AuthGSSContinue,
    AuthPasswordExpired, AuthPasswordChanged, AuthPasswordGrace, KeyData, ReadyForQuery, RowDescription, DataRow,
    CommandComplete, EmptyQuery, ParameterStatus, WriteFile, LoadFile, VerifyFiles, EndOfBatch, CopyIn, CopyDone,
    CopyData, ParseComplete, BindComplete, PortalSuspended, NoData, ParameterDescription, CommandDescription,
    /**
     * LoadBalance is the reply to the LoadBalanceRequest listed among the requests.
     */
    CloseComplete, Notification, LoadBalance,
    // Requests
    SSLRequest, LoadBalanceRequest, Startup, Password, CancelRequest, Query, Terminate, ClientCopyData
}
