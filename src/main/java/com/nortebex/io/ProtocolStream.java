/*
 * Drives the client side of a message-based database wire protocol over a VStream: connection
 * setup, authentication, and the framing of every server reply. initSession runs a fixed order of
 * steps and must finish before queries are sent: optional load balancing, an optional SSL upgrade,
 * the startup message, the authentication loop, then startup messages up to ReadyForQuery.
 * sendMessage only buffers outgoing messages, and the next readMessage flushes them. readMessage
 * decodes the type byte and length into a ResponseMessage subclass, absorbs parameter-status and
 * notice messages, and records errors on the connection. Put-back messages come before anything
 * new from the socket, and the cancel key and server process id captured at startup let
 * cancelCurrentStatement reach the server over a second connection.
 */
package com.nortebex.io;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.Warning;
import com.nortebex.support.WarningCode;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.InvalidAuthorizationException;
import com.nortebex.support.exceptions.NonTransientConnectionException;
import com.nortebex.support.exceptions.RecoverableException;
import com.nortebex.util.ServerErrorData;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

// Implements the frontend-backend wire protocol
public class ProtocolStream
{
    // Authentication Request message sub-types ,sent to client
    private static final int AUTH_REQ_OK = 0;	// The authentication succeeded
    /**
     * Sub-type codes read as a 4-byte integer right after an 'R' message header in readMessage,
     * where each selects the authentication response class to build; codes 1 and 2 both map to
     * AuthK5ResponseMessage, and any value outside 0 to 11 is a protocol error.
     */
    private static final int AUTH_REQ_KRB4 = 1;	// Kerberos v4, not supported
    private static final int AUTH_REQ_KRB5 = 2; // Kerberos v5 without GSSAPI, not supported
    private static final int AUTH_REQ_PASSWORD = 3;	// Plaintext password
    private static final int AUTH_REQ_CRYPT = 4; // crypt password, not supported
    private static final int AUTH_REQ_MD5 = 5;   // MD5 hash of the user's password
    private static final int AUTH_REQ_SCM = 6; //SCM credentials, not supported
    private static final int AUTH_REQ_GSS = 7;	// GSSAPI authentication
    private static final int AUTH_REQ_GSS_CONT = 8; // GSSAPI continue exchange
    private static final int AUTH_REQ_CHANGE_PASSWORD = 9;	// The password must be changed before continuing
    private static final int AUTH_REQ_PASSWORD_CHANGED = 10;	// The password is changed
    private static final int AUTH_REQ_PASSWORD_GRACE = 11;	// Password expiring, grace logins remaining
    

    private VConnection m_connection;			// VConnection object associated with this ProtocolStream.
    private VStream m_vStream;					// VStream instance associated with this ProtocolStream instance.
    /**
     * Connection log taken from the VConnection in the constructor and used for all protocol,
     * authentication and debug logging in this class.
     */
    private DSILogger m_log;						
	/**
	 * Messages handed back through putBack; readMessage drains this FIFO before reading the
	 * socket, so put-back messages are seen again in the order they were added.
	 */
	private Queue<ResponseMessage> m_incomingQueue;
    /**
     * Also set when the constructor cannot open the VStream, which makes a later close() return at
     * once.
     */
    private boolean m_isClosed;					// Flag set by close()
	/**
	 * True once sendMessage has written bytes that are not flushed yet; readMessage flushes first
	 * when it is set so the server gets the request before the client waits on the reply, and
	 * flush() clears it.
	 */
	private boolean m_hasOutgoingMessage;
	private boolean m_initComplete;				//<p>Marks the end of this ProtocolStream's initialization.</p>
    /**
     * Cancel key and server process id from the KeyData message in readStartupMessages;
     * cancelCurrentStatement sends both, and they stay 0 if startup never received KeyData.
     */
    private int m_cancelKey;
    private int m_serverProcId;
   	/**
   	 * Last message produced by readMessage; kept so an unfinished DataRow can be read to its end
   	 * before the next message header is parsed.
   	 */
   	private ResponseMessage m_curResponse = null;
    /**
     * Password from initSession, reused for plain and MD5 password replies and for the JAAS
     * PasswordCallback during GSS login.
     */
    private String m_password;
    /**
     * While set, this listener receives notice warnings instead of the connection's own warning
     * listener; see setWarningListener and clearWarningListener.
     */
    private IWarningListener m_currentWarningListener;
	 
    /**
     * Opens the transport at construction, so each ProtocolStream owns its own socket; an
     * IOException marks the stream closed and is rethrown as a non-transient connection failure
     * naming the server, port and cause.
     */
    public ProtocolStream(VConnection in_connection) throws ErrorException
    {
        m_connection = in_connection;
        m_log = m_connection.getConnectionLog();
		m_incomingQueue = new LinkedList<ResponseMessage>();
        try
        {
            m_vStream = new VStream(m_connection);
        }
        catch(IOException ioe)
        {
            m_isClosed = true;
            LogUtilities.logError(ioe, m_log);
            throw new NonTransientConnectionException(DiagState.DIAG_CONN_DOES_NOT_EXIST, 
                    101,
                    VMessageKey.ERROR_CONNECTION_FAILED
                    .toString(), new String[]
                            {
                		m_connection.getServer(),
                		m_connection.getPort() + "",
                		ioe.getLocalizedMessage()
                            }, ioe);
        }
    }
	
    // Starts and authenticates a server connection. 
    public void initSession(String password) throws BadAuthException, ErrorException, IOException
    {
        // Saved before any step runs so the authentication loop and the JAAS callbacks can both
        // use it.
        m_password = password;
        // Perform a load balance operation if load balancing is requested
		if (m_connection.getConnectionLoadBalance())
		{
			// Load balancing runs first, on the plain connection, and may replace m_vStream with a
			// connection to another host, so the SSL and startup steps below use whichever
			// connection is current.
			loadBalance();	
		}
        // SSL negotiation must come before the startup message, since startup parameters and the
        // password exchange travel over whatever socket is in place when startup() runs.
        if(m_connection.getSSLEnabled())
        	enableSSL();
        // The order startup, authenticate, readStartupMessages follows the server's reply
        // sequence: authentication requests first, then key data and parameters up to
        // ReadyForQuery.
        startup();
        authenticate();
        readStartupMessages();
    }
		
    //	Sends Frontend initiated SSL encryption negotiation message to the server.
    public void enableSSL() throws BadAuthException, ErrorException
    {
    	try
		{
    		// The SSL request goes out on the unencrypted socket and is flushed at once, because
    		// the one-byte answer is read right after and the read would otherwise wait on a
    		// request still in the buffer.
    		sendMessage(new SSLRequestMessage());
    		m_vStream.flush();
    		
    		// When running with SSL, the driver expects the server to send a single uppercase 'S' character
			// in response. Throw an exception if the server failed to acknowledge the SSL startup.
    		switch(m_vStream.ReceiveChar())
    		{
	    		// Only 'S' means the server agreed; any other byte, including a refusal, ends the
	    		// connection attempt with a BadAuthException.
	    		case 'S':
	    			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
	    			// Wraps the existing TCP socket rather than opening a new one; the final true
	    			// makes closing the SSL socket also close the underlying socket.
	    			SSLSocket socket = (SSLSocket) factory.createSocket(m_vStream.getSocket(), m_connection.getServer(), m_connection.getPort(), true);
	    			// The certificate must name the host connected to
	    			SSLParameters params = socket.getSSLParameters();
	    			// The HTTPS endpoint identification algorithm makes the TLS handshake check
	    			// that the server certificate matches the configured server name.
	    			params.setEndpointIdentificationAlgorithm("HTTPS");
	    			socket.setSSLParameters(params);
	    			// Replace all connection information about TCP connection with the SSL connection
	    			m_vStream.changeSocket(socket);
	    			break;
	    			
	    		default:
	    			throw new BadAuthException(101,
	                        VMessageKey.ERROR_SSL_STARTUP_FAILED
	                        .toString(), ""); 
    		}
		}
        catch(IOException ioe)
        {
        	// I/O failures during negotiation surface as recoverable communication-link errors,
        	// not as authentication errors.
        	throw logAndConvertToNetworkException(ioe);
        }
    }
	
    
    
    /*
    * Performs a single load balance operation.
    */
    private void loadBalance() throws IOException, ErrorException
    {
		// Send the Load Balancing message to the server.
		new LoadBalanceRequestMessage().send(m_vStream);
        // Flushed before waiting on the reply byte so the request actually leaves the client.
        m_vStream.flush();

        // Only a 'Y' response carries a load balance target; otherwise keep the current connection
        if (m_vStream.ReceiveChar() == 'Y')
        {
        	// ReceiveIntegerR will not return -1 even if there is an error on a recv
        	// call. Instead it throws an exception.
        	int length = m_vStream.ReceiveIntegerR(4);
        	LoadBalanceResponseMessage response = new LoadBalanceResponseMessage(m_vStream); 
        	// The length read above counts its own 4 bytes, so the body handed to buildMessage is
        	// length - 4; e.g. a length of 20 leaves 16 bytes of host and port data.
        	response.buildMessage(length - 4);

        	// Load balance operation was successful and now have the hostname and port number to use next
        	// so we can close the previous connection
        	try
        	{
        		// The old connection is closed before the new target is resolved; a close failure
        		// is only logged, and m_vStream is set to null so the later null check can tell
        		// whether a new connection was opened.
        		m_vStream.close();
        		m_vStream = null;
        	}
        	catch(IOException ioe)
        	{
        		LogUtilities.logWarning("Error closing connection to " 
        				+ m_connection.getHost() + ":" + m_connection.getPort() 
        				+ " during load balance operation: " + ioe.getLocalizedMessage(), 
        				m_connection.getConnectionLog());
        	}

		// checkRemoteHost is true here, so an unresolvable target throws UnknownHostException, an
		// IOException, out of initSession instead of continuing.
		InetAddress[] allAddresses = ResolveDNSName(response.getHost(), m_connection.getConnectionLog(), true);
        	String host = response.getHost();
        	if (allAddresses[0] != null)
        	{
        		// InetAddress.toString gives a "hostname/literal" or "/literal" form; splitting on
        		// the slash keeps only the literal, so the new VStream connects to the exact IPv4
        		// address resolved rather than looking the name up again.
        		host = allAddresses[0].toString();			// use the first address, trim the leading / if present
        		if (host.contains("/"))
        			host = host.split("/")[1];
        		// Host and port are stored on the connection first, because the VStream
        		// constructor reads them from the connection.
        		m_connection.setHost(host);
        		m_connection.setPort(response.getPort());
        		m_vStream = new VStream(m_connection);		// Open the new connection
        		LogUtilities.logInfo("Load balance connection to " + host + ":" + response.getPort()
        				+ " established", m_connection.getConnectionLog());
        	}
            // m_vStream is still null only when no IPv4 address was found, since the old stream
            // was cleared above; the error then names the target host and port from the response.
            if (m_vStream == null)
            {
                final String[] errorParameters = new String[]{host, String.format("%d", response.getPort())};
                throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_LOAD_BALANCE_CONNECTION_FAILED.toString(), errorParameters);
			}           
        }
	}


    // Perform a forward lookup for a remote host and return an array of the IPv4 addresses returned back from the lookup
	// If no IPv4 address is found, the first element of the array is null
	public static InetAddress[] ResolveDNSName(String remoteHost, DSILogger log, boolean checkRemoteHost) throws UnknownHostException
	{
        // Stays null when the lookup fails and checkRemoteHost is false, which leads to the
        // one-element result holding only null below.
        InetAddress[] allAddresses=null;
        try
		{
			allAddresses = InetAddress.getAllByName(remoteHost);
		}
		catch (UnknownHostException ex) 
		{ 
			LogUtilities.logWarning("DNS name " + remoteHost + " could not be resolved", log);
			// With checkRemoteHost false the failure is only logged, and callers get an array
			// whose first element is null.
			if (checkRemoteHost)
				throw ex;
		}
		
		// return an array containing only IPV4 addresses
		InetAddress[] returnAddresses=null;		
        if (allAddresses != null)
        {
        	// The result has the same length as the lookup result, with IPv4 addresses packed at
        	// the front in lookup order and null slots at the end; e.g. [IPv6, IPv4, IPv6] becomes
        	// [IPv4, null, null].
        	returnAddresses = new InetAddress[allAddresses.length];
        	// Covers the case where every address is IPv6, which callers detect by checking
        	// element 0.
        	returnAddresses[0] = null;
        	int i = 0;
			for (InetAddress address : allAddresses)
			{
				// Skip IPV6 addresses
				if (!Inet6Address.class.isInstance(address))
				{
					returnAddresses[i++] = address;
				}
			}
		}
        else
        {
        	returnAddresses = new InetAddress[1];
        	returnAddresses[0] = null;
        }
		return returnAddresses;
	}
    
    // Create and send Startup message to the server.   
    private void startup() throws ErrorException
    {
        // Describe the client OS by name, version and architecture
        String osInfo = System.getProperty("os.name") + " " +
                System.getProperty("os.version") + " " +
                System.getProperty("os.arch");
        
        // Each pair is a startup parameter name and value; client_pid comes from getProcessId,
        // which yields 0 when no digits can be parsed from the runtime name.
        String[][] startupParams = {{"user", m_connection.getUser()},
        		{"database", m_connection.getDatabaseName()},
        		{"client_encoding", "UNICODE"},
        		{"DateStyle", "ISO"},
        		{"client_pid", getProcessId().toString()},
        		{"client_label", m_connection.getSessionLabel()},
        		{"client_type", "JDBC Driver"},
        		{"client_version", VDriver.DRIVER_VERSION},
        		{"client_os", osInfo}
        		};
        // The message is only buffered here; it reaches the server when authenticate() calls
        // readMessage, which flushes pending output first.
        sendMessage(new StartupRequestMessage(startupParams));
    }
	
    // Authenticates the connection during startup
    // Accepted connection authentication methods:
    // AuthMD5, AuthPassword, AuthGSS
	private void authenticate() throws ErrorException
    {
		// Loops until AuthOk: each password or token request is answered and the next server
		// message read, so a grace warning, a password request and the final AuthOk can arrive as
		// separate rounds.
		boolean done = false;
		while (!done)
		{
			ResponseMessage response = readMessage();
	    	switch(response.getType())
	    	{   	
            	case Error: 
                {
            		// readMessage has already recorded this error on the connection; here it
            		// becomes the exception that ends initSession.
            		throw ((ErrorResponseMessage)response).getErrorData().buildException();
            	}
            	// Crypt and SCM requests are rejected as unsupported mechanisms, and the failure
            	// is non-transient.
            	case AuthCrypt:
            	case AuthSCM:
            	{
            		String authType = response.getType().toString();
            		LogUtilities.logError("Server has requested an unsupported authentication mechanism: " +  authType, m_log);
            		throw new NonTransientConnectionException(101,
            				VMessageKey.ERROR_AUTH_FAILED_BAD_ALGO
            				.toString(), new String[]
            						{
            					authType
            						});
            	}
            	// Reached for both Kerberos v4 and non-GSSAPI Kerberos v5 requests, which
            	// readMessage maps to the same message type.
            	case AuthK5:
 		    	{
            		String authType = response.getType().toString();
            		LogUtilities.logError("Server has requested non-GSSAPI kerberos authentication; : " +  authType, m_log);
            		throw new NonTransientConnectionException(101,
            				VMessageKey.ERROR_AUTH_FAILED_KRB5
            				.toString());
            	}
            	case AuthMD5:
            	{
            		// The server's salt is passed with the user name and password to
            		// PasswordRequestMessage, which builds the hashed reply.
            		byte[] salt = ((AuthMD5ResponseMessage)response).getSalt();
            		LogUtilities.logInfo("Server has requested MD5 authentication.", m_log);
            		sendMessage(new PasswordRequestMessage(m_connection.getUser(), m_password, salt));
            		break;
            		}
            	case AuthPassword:
            	{
            		LogUtilities.logInfo("Server has requested password authentication.", m_log);
            		sendMessage(new PasswordRequestMessage(m_password));
            		break;
            		}

            	// Raised for the change-password sub-type; this loop cannot change a password, so
            	// the attempt fails with a BadAuthException.
            	case AuthPasswordExpired:
            	{
            		LogUtilities.logError("The password for " + m_connection.getUser() + " has expired.", m_log);
            		throw new BadAuthException(101,
            				VMessageKey.ERROR_AUTH_FAILED_PW_EXPIRED
            				.toString(), "");
            	}
            	case AuthPasswordGrace:
            	{
            		// A localized warning naming the user is logged and posted to the connection's
            		// warning listener, and the loop keeps waiting, since a grace request does not
            		// end authentication.
            		String warning = m_connection.getMessageSource().loadMessage(m_connection.getLocale(), 101,
                            VMessageKey.WARNING_PW_EXPIRING.toString(), new Object[]
                                                             { m_connection.getUser(), false } );
            		LogUtilities.logWarning(warning, m_log);
            		Warning warningObj = new Warning(WarningCode.GENERAL_WARNING, warning);
            		m_connection.getWarningListener().postWarning(warningObj);
             		break;
            	}
			case AuthGSS:
			{
				LogUtilities.logInfo("Server has requested GSS authentication.", m_log);
				// doGSSAuthentication runs the whole token exchange itself and reads continuation
				// messages directly, so continuations in that exchange never reach this loop.
				doGSSAuthentication();
				break;
			}
			case AuthGSSContinue:
			{
				// A continuation seen here arrived without a preceding GSS request, which is
				// treated as a protocol error.
				LogUtilities.logError("Server has requested GSS continuation before GSS initialization.", m_log);
				throw VDriver.s_vExceptionBuilder.createGeneralException(
                        VMessageKey.PROTOCOL_ERROR_UNEXPECTED_TYPE.toString(), response.getType().toString());
			}
            	case AuthOk:
            	{
            		LogUtilities.logInfo("User " + m_connection.getUser() + " successfully authenticated.", m_log);
            		done = true;
            		break;
            		}
            	// Other types, such as AuthPasswordChanged, are skipped and the next message is
            	// read; ParameterStatus and Notice never get here because readMessage consumes
            	// them.
            	default:
            	{
            		// Ignore other message types
            	}
	    }
		}
    
    }
	
	// GSSAPI authentication exchange
	private void doGSSAuthentication() throws ErrorException
	{
		try
		{
			// The handler answers the JAAS login modules with the connection's user name and the
			// stored password.
			CallbackHandler callbackHandler = makeJAASLoginHandler();

			// Log into Kerberos
			LoginContext loginContext = new LoginContext(m_connection.getJAASConfigName(), callbackHandler);
			// The login entry is chosen by the connection's JAAS configuration name; a failed
			// login raises LoginException, reported below with that name.
			loginContext.login();

			try
			{
				// Authenticate with GSSAPI using the login context
				Subject.doAs(loginContext.getSubject(), makeGSSAuthentication());
			}
			catch(PrivilegedActionException pae)
			{
				// PrivilegedActionException wraps checked exceptions thrown by run(); server
				// errors raised during the token exchange are rethrown unchanged so their
				// diagnostics survive, while GSS failures are wrapped as authorization errors.
				Exception cause = pae.getException();
				if (cause instanceof ErrorException)
					throw (ErrorException)cause;
				LogUtilities.logError(cause, m_log);

				// Use Driver Error Generation Framework for localized exceptions
		        throw new InvalidAuthorizationException(
		        		DiagState.DIAG_INVALID_AUTH_SPEC,
		                101,
		                VMessageKey.ERROR_AUTH_FAILED_GSS.toString(), new String[]
		                                                 {
		                            			cause.getLocalizedMessage()
		                                                 }, cause);
			} 
			finally
			{
				// clean up
				loginContext.logout();
			}
		}
		catch(SecurityException se)
		{
			// Any SecurityException from the block above is unchecked and is reported as a failure
			// to read the JAAS configuration named by the connection.
			LogUtilities.logError(se, m_log);

			// Use Driver Error Generation Framework for localized exceptions
	        throw new InvalidAuthorizationException(
	        		DiagState.DIAG_INVALID_AUTH_SPEC,
	                101,
	                VMessageKey.ERROR_AUTH_FAILED_TO_READ_JAAS_CONFIG.toString(), new String[]
	                                                 {
	                            			m_connection.getJAASConfigName(), 
	                            			se.getLocalizedMessage()
	                                                 }, se);
		}
		catch(LoginException le)
		{
			LogUtilities.logError(le, m_log);

			// Use Driver Error Generation Framework for localized exceptions
	        throw new InvalidAuthorizationException(
	        		DiagState.DIAG_INVALID_AUTH_SPEC,
	                101,
	                VMessageKey.ERROR_AUTH_FAILED_JAAS.toString(), new String[]
	                                 {
	            			m_connection.getJAASConfigName(),
	            			le.getLocalizedMessage()
	                                 }, le);
		}
	}
	
	// Returns a JAAS login handler
	private CallbackHandler makeJAASLoginHandler()
	{
		// Each callback is checked against all three supported kinds; one that matches none stops
		// the whole batch with UnsupportedCallbackException, even if earlier callbacks were
		// answered.
		return new CallbackHandler()
		{
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException 
			{
				// Answer each callback according to its kind
				for (Callback callback : callbacks)
				{
					boolean callbackSupported = false;
					if (callback instanceof NameCallback)
					{
						callbackSupported = true;
						LogUtilities.logInfo("Providing username for JAAS NameCallback", m_log);
						NameCallback nameCallback = (NameCallback) callback;
						LogUtilities.logDebug("NameCallback Prompt: " + nameCallback.getPrompt(), m_log);
						nameCallback.setName(m_connection.getUser());
					}
					if (callback instanceof PasswordCallback)
					{
						callbackSupported = true;
						LogUtilities.logInfo("Providing password for JAAS PasswordCallback", m_log);
						PasswordCallback passwordCallback = (PasswordCallback) callback;
						LogUtilities.logDebug("PasswordCallback Prompt: " + passwordCallback.getPrompt(), m_log);
						// toCharArray hands the callback its own copy of the password characters.
						passwordCallback.setPassword(m_password.toCharArray());
					}
					if (callback instanceof TextOutputCallback)
					{
						callbackSupported = true;
						TextOutputCallback textOutputCallback = (TextOutputCallback) callback;
						// Text output is only logged at the level matching its type; nothing is
						// sent back to the login module.
						switch(textOutputCallback.getMessageType())
						{
						case TextOutputCallback.ERROR:
							LogUtilities.logError("JAAS TextOutputCallback Error message: " + textOutputCallback.getMessage(), m_log);
							break;
						case TextOutputCallback.WARNING:
							LogUtilities.logWarning("JAAS TextOutputCallback Warning message: " + textOutputCallback.getMessage(), m_log);
							break;
						default:
							LogUtilities.logInfo("JAAS TextOutputCallback message: " + textOutputCallback.getMessage(), m_log);
						}
					}
					if (!callbackSupported)
					{
						LogUtilities.logError("Unsupported Callback: " + callback, m_log);
						throw new UnsupportedCallbackException(callback);
					}
				}
			}
		};
	}	
	
	// Makes the GSS Authentication handler
	private PrivilegedExceptionAction<Object> makeGSSAuthentication()
	{
		return new PrivilegedExceptionAction<Object>()
		{
			public Object run() throws GSSException, ErrorException
			{
        		// Basic idea here is that we're going to send off our token to the server, get
        		// their token back, and repeat until it's all done.
				GSSManager manager = GSSManager.getInstance();
				Oid oid = new Oid("1.2.840.113554.1.2.2");   // kerberos v5
				GSSCredential credential = null;
				GSSContext context = null;
				try
				{
					// The service principal is built as service@host in host-based service form,
					// with the host lower-cased so the name does not depend on the case of the
					// configured host name.
					GSSName serverId = manager.createName(m_connection.getKerberosServiceName() + "@" + m_connection.getKerberosHostName().toLowerCase(), GSSName.NT_HOSTBASED_SERVICE);
					GSSName credId = manager.createName(m_connection.getUser(), GSSName.NT_USER_NAME);
					// INITIATE_ONLY limits the credential to starting a context as a client; this
					// action runs inside Subject.doAs from doGSSAuthentication.
					credential = manager.createCredential(credId, GSSCredential.DEFAULT_LIFETIME, oid, GSSCredential.INITIATE_ONLY);
					context = manager.createContext(serverId, oid, credential, GSSContext.DEFAULT_LIFETIME);
					// Mutual authentication is requested, so the context is not established until
					// the server has also proved its identity.
					context.requestMutualAuth(true);
					// The first initSecContext call gets an empty token, which starts the
					// exchange; each later call consumes the server's reply.
					byte[] serverToken = new byte[0];
					while (!context.isEstablished())
					{
						// initSecContext returns the next token to send to the server, or null
						// when there is nothing to send in this round.
						serverToken = context.initSecContext(serverToken, 0, serverToken.length);
						// Only transmit the token if it is not 'null'
						if (serverToken != null)
						{
        					// Send off the token
        					sendMessage(new PasswordRequestMessage(serverToken));

        					// Get the server's token
        					AuthGSSContinueResponseMessage response = (AuthGSSContinueResponseMessage)readExpectedMessage(MessageType.AuthGSSContinue);
        					// The server's reply must be a GSS continuation; an Error or any other
        					// type throws from readExpectedMessage and ends the exchange through
        					// the finally block.
        					serverToken = response.getGSSData();       						
						}
					}
				}
				finally
				{
					// clean up
					if(credential != null)
					{
						// Credential and context are disposed on success and on failure alike,
						// releasing the GSS resources they hold.
						credential.dispose();
					}
					if(context != null)
					{
						context.dispose();
					}
				}	
				// The return value is not used by doGSSAuthentication; success is signalled by
				// returning without an exception.
				return null;		
			}
		};
	}
	
	// Once login succeeded, these messages will be received by FE
	private void readStartupMessages() throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_log);
		for (;;)
		{
        	// Runs after AuthOk; ParameterStatus and Notice messages in this phase are consumed
        	// inside readMessage and update the connection before this switch sees anything.
        	ResponseMessage response = readMessage();
        	switch(response.getType())
        	{
        		case Error:
        		{
        			throw ((ErrorResponseMessage)response).getErrorData().buildException();
        		}
        		case KeyData:
        		{
        			// Cache the value of the Backend Random Number and BackEnd PID key 
        			// data sent by the backend
        			KeyDataResponseMessage keyMessage = (KeyDataResponseMessage)response;
        			// Kept for cancelCurrentStatement, which must present both values on a
        			// separate connection.
        			m_cancelKey = keyMessage.getKey();
        			m_serverProcId = keyMessage.getServerProcessId();
        			break;
        		}
        		case ReadyForQuery:
        		{
        			// The backend is ready to process queries, get the transaction state
        			// and then return
        			char txnState = ((ReadyForQueryResponseMessage)response).getTxnState();

                	// ReadyForQuery ends startup and its transaction state letter is passed to the
                	// connection; any other type in this phase is a protocol error.
                	m_connection.setServerTxnState(txnState, false, false);
        			return;
        		}
	        	default:
	        	{
	        		MessageType type = response.getType();
	                // A null type is reported as the text null rather than failing on toString.
	                String sType = type == null ? "null" : type.toString();
	                throw VDriver.s_vExceptionBuilder.createGeneralException(
	                        VMessageKey.PROTOCOL_ERROR_UNEXPECTED_TYPE.toString(), sType);
	        	}
	        }
	      }
    }

	// Returns the process ID of the client
	private Integer getProcessId() 
	{
		Integer pid = null;
		// The first run of digits anywhere in the runtime name is taken; e.g. "4821@build01" gives
		// 4821, stopping at '@', and "host12" gives 12.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		StringBuffer digitsOnly = new StringBuffer();
		int length = name.length();
		for (int n = 0; n < length; n++) 
		{
			if (Character.isDigit(name.charAt(n)))
				digitsOnly.append(name.charAt(n));
			else if (digitsOnly.length() > 0)
				break;
		}
		try 
		{
			// No digits at all, or a run too long for an int, makes parseInt throw
			// NumberFormatException, and 0 is used instead.
			pid = Integer.parseInt(digitsOnly.toString());
        	} 
		catch (NumberFormatException ex) 
		{
			pid = 0;
		}
		return pid;
	}
    
    /**
    * <p>Attempts to cancel the currently executing query by passing the
    * server the pid and cancel key that were passed to the driver during
    * startup.</p>
    * 
    * @throws ErrorException Bad connection state (e.g., Non Java Specific)
    */
    public void cancelCurrentStatement() throws 
                                            ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        // The cancel request is sent over a separate, temporary connection.
        final ProtocolStream cancelStream = new ProtocolStream(m_connection);
        
        // The request goes over the new stream's own socket, not this one; that stream is never
        // authenticated, and only the process id and cancel key identify the target session.
        try
        {
            // Pass the server pid and the connection key in the CancelRequestMessage
            cancelStream.sendMessage(new CancelRequestMessage(m_serverProcId, m_cancelKey));
            // Flushed explicitly because no reply is read on this stream, so nothing else would
            // push the bytes out before it is closed.
            cancelStream.flush();
        }
        finally
        {
            // Closed in finally so the temporary socket is released even when sending fails.
            cancelStream.close();
        }
    }
	
    /**
     * Sends a message to the backend.
     * @param message A RequestMessage implementation instance to send to the server.
     * @throws ErrorException 
     */
    public void sendMessage(RequestMessage message) throws ErrorException
    {
    	// ensureOpen only refuses once enableOpenChecking has been called, so during startup
    	// messages are sent whatever the connection's closed state.
    	ensureOpen();
    	try
        {
            // Copy data messages are left out of debug logging; all other messages are logged with
            // their debug fields.
            if (m_log.isEnabled() && !message.getType().equals(MessageType.ClientCopyData))
            {
                LogUtilities.logDebug("FE => " + Arrays.toString(message.getDebugInfo()), m_log);
            }
            
            // send writes into the VStream buffer; the flag set below makes the next readMessage
            // flush it.
            message.send(m_vStream);
            m_hasOutgoingMessage = true;
        }
        catch(IOException ioe)
        {
        	throw logAndConvertToNetworkException(ioe);
        }
    }
    
    /*
     * Previously read message will be added to the end of the queue for processing later
     * @param msg ResponseMessage to be retuned in readMessage() later
     */
    public void putBack(ResponseMessage msg)
    {
    	// Appended at the tail, so several put-back messages come out of readMessage in the order
    	// they were put back, ahead of any unread socket data.
    	m_incomingQueue.add(msg);
    }
    
    /*
     * Returns true if parser queued some messages to be returned
     */
    public boolean hasQueuedMessage()
    {
    	return !m_incomingQueue.isEmpty();
    }
    
    /**
     * Listens for data entering the data stream, and returns the first response message detected.
     * @return Response messages received from the backend. Implements ResponseMessage.
     * @throws ErrorException Network error
     */
    public ResponseMessage readMessage() throws ErrorException
    {
    	ensureOpen();
        try
        {
			// Pending requests are flushed before waiting for input; without this a read could
			// block on a reply to a request still in the client buffer.
			if (m_hasOutgoingMessage)
			{
				m_vStream.flush();
				m_hasOutgoingMessage = false;
			}
			
        	// Queued messages win over the socket and are returned as they are, without the
        	// parameter-status, notice or error handling further down.
        	ResponseMessage msg = m_incomingQueue.poll();
        	if (msg != null)
        	{
        		m_curResponse = msg;
        		return m_curResponse;
        	}
        	// A DataRow is read lazily, so its remaining bytes must be consumed before the next
        	// header; otherwise the type byte and length below would be read from the middle of
        	// the row.
        	if (m_curResponse != null && m_curResponse.getType() == MessageType.DataRow)
        		((DataRowResponseMessage)m_curResponse).finishReadRow();
        	
            // Get type and length
        	int msgType = m_vStream.ReceiveChar();
            // The length counts its own 4 bytes but not the type byte; e.g. a message with a
            // 6-byte body arrives with length 10 and buildMessage gets 6.
            int msgLength = m_vStream.ReceiveIntegerR(4); 

        	// Cleared before decoding; each branch below assigns the message object for the type
        	// just read, or throws.
        	m_curResponse = null;
        	// find an appropriate object to handle the type of message received.
        	switch (msgType)
        	{
        		case 'R': // Authentication request response
                {
        			// The sub-type of the authentication request selects
        			// the authentication message to build.
        			
        			int type = m_vStream.ReceiveIntegerR(4); 
        			// The 4-byte sub-type is part of the counted length, so it is subtracted here
        			// and added back to m_length after building; e.g. AuthOk arrives with length
        			// 8, msgLength becomes 4, buildMessage gets 0 and m_length ends at 8.
        			msgLength -= 4;
        	        switch (type)
        	        {
        	            case AUTH_REQ_OK:
        	            	m_curResponse = new AuthOkResponseMessage(m_vStream);
    	            	    break;
        	            case AUTH_REQ_KRB4:
        	            case AUTH_REQ_KRB5:
        	            	m_curResponse = new AuthK5ResponseMessage(m_vStream);
        	            	break;
        	            case AUTH_REQ_PASSWORD:
        	            	m_curResponse = new AuthPasswordResponseMessage(m_vStream);
        	            	break;
        	            case AUTH_REQ_CRYPT:
        	            	m_curResponse = new AuthCryptResponseMessage(m_vStream);
        	            	break;
        	            case AUTH_REQ_MD5:
        	            	m_curResponse = new AuthMD5ResponseMessage(m_vStream);
        	            	break;
        	            case AUTH_REQ_SCM:
        	            	m_curResponse = new AuthSCMResponseMessage(m_vStream);
        	            	break;
        	            case AUTH_REQ_GSS:
        	            	m_curResponse = new AuthGSSResponseMessage(m_vStream);
        	            	break;
        	            case AUTH_REQ_GSS_CONT:
        	            	m_curResponse = new AuthGSSContinueResponseMessage(m_vStream);
        	            	break;
        	            case AUTH_REQ_CHANGE_PASSWORD:
        	            	// The password must be changed to continue.
        	            	m_curResponse = new AuthPasswordExpiredResponseMessage(m_vStream);
        	            	break;
        	            case AUTH_REQ_PASSWORD_CHANGED:
        	            	// The password is changed
        	            	m_curResponse = new AuthPasswordChangedResponseMessage(m_vStream);
        	            	break;
        	            case AUTH_REQ_PASSWORD_GRACE:
        	            	// The password is expiring soon; can still log in before it expires.
        	            	m_curResponse = new AuthPasswordGraceResponseMessage(m_vStream);
        	            	break;
        	            default:
        	            {
        	            	// The error text pairs the outer type letter with the sub-type cast to
        	            	// a char, matching the log line.
        	            	LogUtilities.logError("Unsupported auth message subtype: " + (char)type, m_log);
        	            	throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.PROTOCOL_ERROR_UNKNOWN_TYPE.toString(), (char)msgType + ":" + (char)type);
        	            }
        	        }
        	        break;
                }
        		case 'E': // Error message
                {
                	m_curResponse = new ErrorResponseMessage(m_connection, m_vStream, m_connection.getConnectionLog());       				
                	break;
                }
        		case 'N': // Notice message
                {
                	m_curResponse = new NoticeResponseMessage(m_connection, m_vStream, m_connection.getConnectionLog());       				
                	break;
                }
        		case 'Z': // Ready For Query response
                {
                	m_curResponse = new ReadyForQueryResponseMessage(m_vStream);
                	break;
                }
                case 'T': // Row Description response
                {
                	m_curResponse = new RowDescriptionResponseMessage(m_vStream);
                	break;
                }
        		case 'D': // Data Row response
                {
                	m_curResponse = new DataRowResponseMessage(m_vStream);
                	break;
                }
        		case 'C': // Command Complete response
                {
                    m_curResponse = new CommandCompleteResponseMessage(m_vStream);
                    break;
                }
        		case 'O': // Write File
                {
                	m_curResponse = new WriteFileResponseMessage(m_vStream, m_connection.getConnectionLog());       				
                	break;
                }
        		case 'H': // Load File
                {
                	m_curResponse = new LoadFileResponseMessage(m_vStream);   	
                	break;
                }
        		case 'F': // Verify Files
                {
                	m_curResponse = new VerifyFilesResponseMessage(m_vStream);
                	break;
                }
        		case 'J': // End Of Batch
        		{
        			m_curResponse = new EndOfBatchResponseMessage(m_vStream);
        			break;
        		}
                case 'G': // Copy In Response
                {
                	m_curResponse = new CopyInResponseMessage(m_vStream);
                	break;
                }
                case 'c': // Copy Done
                {
                	m_curResponse = new CopyDoneResponseMessage(m_vStream);
                	break;
                }
                case 'd': // Copy Data
                {
                	m_curResponse = new CopyDataResponseMessage(m_vStream);
                	break;
                }
                case 'I': // Empty Query Response
                {
                	m_curResponse = new EmptyQueryResponseMessage(m_vStream);
                	break;
                }
                case '1': // Parse complete
                {
                	m_curResponse = new ParseCompleteResponseMessage(m_vStream);
                	break;
                }
				case '2': // Bind complete
                {
                	m_curResponse = new BindCompleteResponseMessage(m_vStream);
                	break;
                }
				case 's': // Portal Suspended
                {
                	m_curResponse = new PortalSuspendedResponseMessage(m_vStream);
                	break;
                }
        		case 'n': // No Data Response
                {
                	m_curResponse = new NoDataResponseMessage(m_vStream);
                	break;
                }
        		case 't': // Parameter Description
                {
                	m_curResponse = new ParameterDescriptionResponseMessage(m_vStream);
                	break;
                }
        		case 'm': // Command Description
                {
                	m_curResponse = new CommandDescriptionResponseMessage(m_vStream);
                	break;
                }
            	case '3': // Close Complete
                {
                	m_curResponse = new CloseCompleteResponseMessage(m_vStream);
                	break;
                }
            	case 'S': // Background server parameter
                {
            		m_curResponse = new ParameterStatusResponseMessage(m_vStream);
                	break;
                }
            	case 'A': // LISTEN/NOTIFY notice
                {
            		m_curResponse = new NotificationResponseMessage(m_vStream);
                	break;
                }
            	case 'K': // Backend Random Number and Backend PID key data
                {
            		m_curResponse = new KeyDataResponseMessage(m_vStream);
                	break;
                }
        		default:
                {
        			// Any type byte not listed above is a protocol error naming that byte.
        			LogUtilities.logError("Unexpected message type: " + (char)msgType, m_log);
                	throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.PROTOCOL_ERROR_UNKNOWN_TYPE.toString(), (char)msgType + "");
                }
        	}
        	
        	// Finish building the message.
			m_curResponse.buildMessage(msgLength - 4);
			// m_length records the full length field as received, including its own 4 bytes; for
			// 'R' the sub-type bytes removed earlier are added back so it matches the wire value.
			m_curResponse.m_length = msgLength;
			if (msgType == 'R')
				m_curResponse.m_length += 4;
			//log the received message here if debug logging is turned on
			//DataRow messages are handled lazily, so don't log them
            if (m_log.isEnabled() && msgType != 'D')
            {
                LogUtilities.logDebug("BE <= " + Arrays.toString(m_curResponse.getDebugInfo()), m_log);
            }
        	// Parameter status messages and notices are processed here and the next message is returned instead.
        	// Errors are recorded on the connection and returned to the caller.
        	switch (m_curResponse.getType())
        	{
	        	case ParameterStatus:
	        	{
	        		// A parameter status updates connection settings and is then replaced by the
	        		// next message read, so callers never receive one; a run of such messages is
	        		// consumed by nested calls, one per message.
	        		handleParameterStatus((ParameterStatusResponseMessage)m_curResponse);
	        		m_curResponse = readMessage();
	        		break;
	        	}
	        	case Notice:
	        	{
	        		// Notices likewise become warnings and are swallowed, and whatever follows
	        		// them is returned.
	        		handleNotice((NoticeResponseMessage)m_curResponse);
	        		m_curResponse = readMessage();
	        		break;
	        	}
	        	case Error:
	        	{
	        		// An error is stored on the connection and still returned, leaving the caller
	        		// to decide whether to throw.
	        		m_connection.setCurrentServerErrorData(((ErrorResponseMessage)m_curResponse).getErrorData());
	        		break;
	        	}
            default:
                break;
        	}
        }
        catch(IOException ioe)
        {
        	// Every socket failure is logged and becomes a recoverable communication-link error.
        	throw logAndConvertToNetworkException(ioe);
        }
    	return m_curResponse;
    }

	
    /*
     * <p>Description: Looks at the names of the session parameters the backend returns
     * us and sets internal driver properties accordingly (i.e., whether or not legacy
     * escaping is active</p>
     * 
     * <p>@param message - The parsed response from the backend containing the params</p>
     * 
     */
    private void handleParameterStatus(ParameterStatusResponseMessage message)
    {
    	String name = message.getParameterName();
        String value = message.getParameterValue();
        LogUtilities.logInfo("Session parameter " + name + " set to " + value, m_log);
        // Only the names below change driver state; any other parameter is just logged.
        if (name.equals("standard_conforming_strings"))
        {
        	// Only the exact text "on" enables the setting; any other value, "ON" included, turns
        	// it off, and long_string_types follows the same rule.
        	m_connection.setUseStandardConformingStrings(value.equals("on"));
        } 
        else if (name.equals("server_version")) 
        {
        	m_connection.setServerVersion(value);
        }
        else if (name.equals("client_locale")) 
        {
        	// server locale changed
        	try
        	{
        		// Any ErrorException from applying the new locale is dropped so parameter
        		// processing and the current read carry on.
        		m_connection.setServerLocale(value, false);
        	} catch (ErrorException ex)
        	{
        		// Errors from setting the server locale are ignored.
        	}
        }
        else if (name.equals("long_string_types"))
        {
        	m_connection.setLongStringsEnabled(value.equals("on"));
        }
        else if (name.equals("auto_commit"))
        {
        	// auto commit property has changed, set the connection property accordingly
        	try 
        	{
        		boolean newAutoCommit = value.equals("on");
        		// The stored property is a long where 1 means on; e.g. a server value "off" with a
        		// stored 1 sets the property to 0, while matching values leave it untouched.
        		boolean oldAutoCommit = m_connection.getProperty(VConnection.PROP_AUTOCOMMIT).getLong() == 1;
        		if ((newAutoCommit && !oldAutoCommit) || (!newAutoCommit && oldAutoCommit))
				{				
					Variant newAutoCommitVariant = new Variant(Variant.TYPE_LONG, newAutoCommit ? 1L : 0L);
					m_connection.setPropertySDKOnly(VConnection.PROP_AUTOCOMMIT, newAutoCommitVariant);
				}
			} catch (UtilsException e) {
				// With assertions disabled these failures are ignored and the property keeps its
				// old value; with assertions enabled they raise AssertionError.
				assert false;
			} catch (ErrorException e) {
				assert false;
			}
        }
    }
    
    /**
     * Checks to see if the message received matches the expected one.
     * 
     * @param type
     *            Response message type that the calling method is expecting to
     *            pull off of the client's data stream.
     * @return the response message only if it matches the argument. If it doesn't match,
     * an appropriate error will be thrown.
     * @throws ErrorException 
     */
    public ResponseMessage readExpectedMessage(MessageType type) throws ErrorException
    {
        // The single-type form wraps the type in a one-element array and shares the checks below.
        return readExpectedMessage(new MessageType[] {type});
    }
    
    public ResponseMessage readExpectedMessage(MessageType[] msgTypes) throws ErrorException
    {
        // Goes through readMessage, so parameter-status and notice messages in between are skipped
        // and an error is already recorded on the connection before the type check.
        ResponseMessage msgReceived = readMessage();
        MessageType actual = msgReceived.getType();
        
        // Check to see if we got what we expected. If not, throw the appropriate exception.
        for (MessageType expected : msgTypes)
        {
            // Any match returns at once; an empty array matches nothing and always ends in one of
            // the exceptions below.
            if (actual.equals(expected))
            {
                // We got something we expected. 
                return msgReceived;
            }
        }

        LogUtilities.logError("Message read (" + actual + ") did not match any of the expected types: " + Arrays.toString(msgTypes), m_log);

        // Didn't get what we expected. Decide what to do based on what was actually sent.
        switch (actual)
        {
            case Error:
            {
                // A server error becomes its own exception, keeping the server's diagnostics
                // instead of a generic unexpected-type error.
                throw ((ErrorResponseMessage)msgReceived).getErrorData().buildException();
            }
            default:
            {
                throw VDriver.s_vExceptionBuilder.createGeneralException(
                        VMessageKey.PROTOCOL_ERROR_UNEXPECTED_TYPE.toString(), actual.toString());
            }
        }
    }
	
    /**
     * <p>Notices can come from the server at any time during execution.</p>
     * 
     * <p>Each notice is logged and posted as a warning to the current warning listener,
     * or to the connection's warning listener if none is set. A notice without an SQL state
     * is reported with state 01000.</p>
     * 
     * @param noticeMsg The notice message received from the back end.
     */
    private void handleNotice(NoticeResponseMessage noticeMsg)
    {
        final ServerErrorData notice = noticeMsg.getNotice();
        LogUtilities.logWarning(notice.toString(), m_log);
        String state = notice.getSQLState();
        if(state == null)
        {
        	state = "01000";
        }
        // A listener set through setWarningListener takes priority, otherwise the connection's
        // listener is used; with neither, the notice is only logged.
        if (m_currentWarningListener == null)
        {
        	if (m_connection.getWarningListener() != null)
        		m_connection.getWarningListener().postWarning(new Warning(state, notice.getMessage(), notice.getErrorCode()));
        }
        else
        {
			m_currentWarningListener.postWarning(new Warning(state, notice.getMessage(), notice.getErrorCode()));
		}
    }
    
	public void setWarningListener(IWarningListener warningListener) 
	{
		// Stays in effect until clearWarningListener; while set, the connection's own listener
		// receives no notice warnings.
		m_currentWarningListener = warningListener;
	}

	public void clearWarningListener()
	{
		m_currentWarningListener = null;		
	}

    
    /**
     * Closes the stream.
     */
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_log);

        // A second call, or a call after a failed constructor, returns at once.
        if(m_isClosed)
        {
            return;
        }

        try
        {
            m_vStream.close();
        }
        catch(IOException ioe)
        {
            LogUtilities.logError(ioe, m_log);
        }
        finally
        {
            // Marked closed even if closing the socket failed, so later close calls do nothing.
            m_isClosed = true;
        }
    }
    
    /**
     * Flushes the contents of the buffer to the stream. 
     * @throws ErrorException 
     */
    public void flush() throws ErrorException
    {
    	LogUtilities.logFunctionEntrance(m_log);
    	
    	ensureOpen();
    	try
    	{
        	m_vStream.flush();
    		// Cleared so the next readMessage does not flush again.
    		m_hasOutgoingMessage = false;
        }
        catch(IOException ioe)
        {
        	throw logAndConvertToNetworkException(ioe);
        }
    }
    
    /**
     * Generates an error on access to a closed connection.
     * @throws ErrorException 
     */
    public void ensureOpen() throws ErrorException
    {
    	// Don't bother to check if connection is closed until full startup is complete
    	if (m_initComplete && m_connection.isClosed())
    	{
            // Checks the owning connection's closed state rather than this stream's own m_isClosed
            // flag.
            throw VDriver.s_vExceptionBuilder.createGeneralException(
                    VMessageKey.ERROR_CONNECTION_CLOSED.toString());
    	}
    }

    // Tell protocol stream to enable closed connection checking (nothing is going to be returned from a closed protocol stream)
    public void enableOpenChecking()
    {
		// Mark the end of this ProtocolStream's initialization,
		// all new calls to ensureOpen() will now check the validity of the connection object
		m_initComplete = true;
    }
    
    /**
     * Returns rather than throws, so callers write throw logAndConvertToNetworkException(ioe) and
     * the compiler sees the exit; the IOException text and cause are kept in the
     * RecoverableException.
     */
    private ErrorException logAndConvertToNetworkException(
            IOException ioe)
    {
        LogUtilities.logError(ioe, m_log);
        return new RecoverableException(DiagState.DIAG_COMM_LINK_FAILURE, 
            101,
            VMessageKey.NETWORK_ERROR_GENERAL.toString(),
            new String[] {
                ioe.toString()
            }, ioe);
    }
	 
}
