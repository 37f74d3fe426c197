/*
 * Wraps a platform socket implementation, built by reflection, and forwards every SocketImpl
 * operation to that delegate's protected method of the same name through Delegation. Connects and
 * accepts are logged to a class-wide log, and the input and output streams are wrapped in logging
 * streams. Those streams log to a per-socket name built from the delegate's address and port. For
 * a socket obtained through accept, the new wrapper's delegate is first seeded by reflection.
 * After the accept, its fields are copied over from the wrapper, so later forwarded calls act on
 * the accepted connection.
 */
package edu.quaradex.its.common.logging.net;

import edu.quaradex.its.common.logging.LoggingSocketInputStream;
import edu.quaradex.its.common.logging.LoggingSocketOutputStream;
import edu.quaradex.its.common.logging.SocketDescription;
import edu.quaradex.its.common.logging.nio.Delegation;
import edu.quaradex.its.common.logging.strategy.LogStrategy;
import edu.quaradex.its.common.logging.strategy.LogStrategyFactory;
import edu.quaradex.its.common.util.Reflection;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

class LoggingSocketImpl extends SocketImpl {

    /**
     * Shared empty parameter-type and argument arrays for every delegated call that takes no
     * arguments.
     */
    private static final Class[] NO_CLASSES = new Class[0];
    private static final Object[] NO_OBJECTS = new Object[0];

    /**
     * Performs all real socket work; each public SocketImpl method here forwards to it by method
     * name.
     */
    private final SocketImpl delegate;

    /**
     * Passed unchanged to every logging stream this instance creates.
     */
    private final int dumpBytesPerLine;

    private final LogStrategyFactory logStrategyFactory;

    /**
     * Set to true only on the instance passed to accept; it decides whether getSocketDescription
     * reports the local or the remote port, and so which stream log is used.
     */
    private boolean fromServerSocket = false;

    /**
     * Any reflective failure becomes an AssertionError, so construction fails outright instead of
     * yielding a null delegate; the argument false asks for a non-server implementation.
     */
    private static SocketImpl getSocketImplDelegate() {
        try {
            // PlainSocketImpl(boolean isServer) is package-private, so it is opened by reflection.
            Constructor<?> constructor = Class.forName("java.net.PlainSocketImpl").getDeclaredConstructor(boolean.class);
            constructor.setAccessible(true);
            return (SocketImpl) constructor.newInstance(false);
        }
        catch (InstantiationException e) {
            throw new AssertionError(e);
        }
        catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        catch (InvocationTargetException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each instance gets its own delegate, and the trace message marks every creation in the class
     * log.
     */
    LoggingSocketImpl(int dumpBytesPerLine, LogStrategyFactory logStrategyFactory) {
        this.delegate = getSocketImplDelegate();
        this.dumpBytesPerLine = dumpBytesPerLine;
        this.logStrategyFactory = logStrategyFactory;
        getClassLogStrategy().trace("creating a LoggingSocketImpl at:");
    }

    public String toString() {
        return "LoggingSocketImpl delegating to " + delegate.toString();
    }

    /**
     * Called on the listening socket with the impl of the socket being accepted. The order is
     * required: the target's delegate gets an address and descriptor object first, then the
     * listening delegate accepts into the wrapper lsi, filling lsi's inherited fields. Finally
     * those values are copied onto lsi's delegate, which all later calls use.
     */
    public void accept(SocketImpl s) throws IOException {
        // Checked only when assertions are enabled; otherwise another SocketImpl type fails with
        // ClassCastException on the next line.
        assert s instanceof LoggingSocketImpl : s;
        LoggingSocketImpl lsi = (LoggingSocketImpl) s;
        lsi.initDelegateAddressAndFd();

        getClassLogStrategy().log("listening on " + delegate);

        delegateProtectedMethod("accept", new Class[] {SocketImpl.class}, new Object[] {lsi});

        lsi.updateDelegateAddressFdPortAndLocalport();
        lsi.fromServerSocket = true;
    }

    /**
     * Gives the delegate a fresh address and descriptor object, so the copy after accept has a
     * non-null FileDescriptor to write into.
     */
    private void initDelegateAddressAndFd() {
        try {
            Reflection.setProtectedFieldValue(delegate, "address", constructInetAddress());
            Reflection.setProtectedFieldValue(delegate, "fd", new FileDescriptor());
        }
        catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The descriptor is copied by writing the private int inside the delegate's existing
     * FileDescriptor, not by replacing that object, so the delegate ends up with the same
     * descriptor number as the wrapper.
     */
    private void updateDelegateAddressFdPortAndLocalport() {
        try {
            Reflection.setProtectedFieldValue(delegate, "localport", this.localport);
            Reflection.setProtectedFieldValue(delegate, "port", this.port);
            Reflection.setProtectedFieldValue(delegate, "address", this.address);
            FileDescriptor delegateFd = (FileDescriptor) Reflection.
                getProtectedFieldValue(delegate, "fd");
            Reflection.setPrivateFieldValue(delegateFd, "fd",
                                            Reflection.getPrivateFieldValue(this.fd, "fd"));
        }
        catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds an InetAddress through the Reflection helper because that class has no public
     * constructor; failures become AssertionError.
     */
    private static InetAddress constructInetAddress() {
        try {
            return (InetAddress) Reflection.constructPrivateClass(Class.forName("java.net.InetAddress"));
        }
        catch (InstantiationException e) {
            throw new AssertionError(e);
        }
        catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        catch (InvocationTargetException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each connect overload logs its target, then forwards with exactly the same parameter types.
     */
    public void connect(String host, int port) throws IOException {
        getClassLogStrategy().log("connecting to " + host + ":" + port);
        delegateProtectedMethod("connect", new Class[] {String.class, int.class}, new Object[] {host, port});
    }

    public void connect(InetAddress address, int port) throws IOException {
        getClassLogStrategy().log("connecting to " + address + ":" + port);
        delegateProtectedMethod("connect", new Class[] {InetAddress.class, int.class}, new Object[] {address, port});
    }

    public void connect(SocketAddress address, int timeout) throws IOException {
        getClassLogStrategy().log("connecting to " + address + ", timeout=" + timeout);
        delegateProtectedMethod("connect", new Class[] {SocketAddress.class, int.class}, new Object[] {address, timeout});
    }

    /**
     * Connection events share one log keyed by this class, whereas stream traffic uses the
     * per-socket log from getStreamLog.
     */
    private LogStrategy getClassLogStrategy() {
        return logStrategyFactory.getLogStrategy(LoggingSocketImpl.class);
    }

    /**
     * The returned stream wraps the delegate's own stream, and its description is rebuilt from the
     * delegate's fields on each call. It should therefore be requested after connect or accept has
     * set them.
     */
    public InputStream getInputStream() throws IOException {
        InputStream is = (InputStream) delegateProtectedMethod("getInputStream", NO_CLASSES, NO_OBJECTS);
        return new LoggingSocketInputStream(is, getStreamLog(), delegate.toString(), dumpBytesPerLine,
                                            getSocketDescription());
    }

    public OutputStream getOutputStream() throws IOException {
        OutputStream os = (OutputStream) delegateProtectedMethod("getOutputStream", NO_CLASSES, NO_OBJECTS);
        return new LoggingSocketOutputStream(os, getStreamLog(), delegate.toString(), dumpBytesPerLine,
                                             getSocketDescription());
    }

    /**
     * The name is the class name, a dot and the description's string form, so traffic from each
     * socket can be routed to a separate log.
     */
    private LogStrategy getStreamLog() {
        String name = LoggingSocketImpl.class.getName() + "."
            + getSocketDescription();
        return logStrategyFactory.getLogStrategy(name);
    }

    /**
     * Reads the delegate's fields, not this wrapper's, since only the delegate is updated by
     * connect. The address must already be set, and getHostName may perform a reverse lookup.
     */
    private SocketDescription getSocketDescription() {
        try {
            InetAddress ia = (InetAddress) Reflection.getProtectedFieldValue(delegate, "address");
            int significantPort;
            // Accepted sockets are described by the port they were accepted on; for example, a
            // server on port 8080 reports 8080 instead of the client's ephemeral port.
            if (fromServerSocket) {
                // we need the local port
                significantPort = (Integer) Reflection.getProtectedFieldValue(delegate, "localport");
            } else {
                // we need the remote port
                significantPort = (Integer) Reflection.getProtectedFieldValue(delegate, "port");
            }
            return new SocketDescription(fromServerSocket, significantPort, ia.getHostName());
        }
        catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each paramTypes entry pairs with the argument at the same index; primitives go in boxed but
     * are typed with their primitive class, for example port as an Integer with int.class.
     */
    private Object delegateProtectedMethod(String name, Class[] paramTypes, Object[] args)
        throws IOException {
        return Delegation.delegateProtectedMethod(delegate, name, paramTypes, args);
    }

    /**
     * Used for SocketImpl methods that declare no checked exception; an IOException is converted
     * to AssertionError so the signature still holds.
     */
    private Object delegateProtectedMethodWithoutIOException(String name, Class[] paramTypes, Object[] args) {
        try {
            return delegateProtectedMethod(name, paramTypes, args);
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A SocketException is rethrown unchanged to match the signatures of setOption and getOption;
     * any other IOException becomes AssertionError.
     */
    private Object delegateProtectedMethodWithSocketException(String name, Class[] paramTypes, Object[] args) throws
        SocketException {
        try {
            return delegateProtectedMethod(name, paramTypes, args);
        }
        catch (IOException e) {
            if (e instanceof SocketException) {
                throw (SocketException) e;
            }
            throw new AssertionError(e);
        }
    }

    /**
     * From here on, operations forward without logging; only connects and accept write to the
     * class log.
     */
    public void create(boolean stream) throws IOException {
        delegateProtectedMethod("create", new Class[] {boolean.class}, new Object[] {stream});
    }

    public void bind(InetAddress host, int port) throws IOException {
        delegateProtectedMethod("bind", new Class[] {InetAddress.class, int.class}, new Object[] {host, port});
    }

    public void listen(int backlog) throws IOException {
        delegateProtectedMethod("listen", new Class[] {int.class}, new Object[] {backlog});
    }

    /**
     * The boxed Integer result is unboxed on return.
     */
    public int available() throws IOException {
        return (Integer) delegateProtectedMethod("available", NO_CLASSES, NO_OBJECTS);
    }

    public void close() throws IOException {
        delegateProtectedMethod("close", NO_CLASSES, NO_OBJECTS);
    }

    public void shutdownInput() throws IOException {
        delegateProtectedMethod("shutdownInput", NO_CLASSES, NO_OBJECTS);
    }

    public void shutdownOutput() throws IOException {
        delegateProtectedMethod("shutdownOutput", NO_CLASSES, NO_OBJECTS);
    }

    /**
     * Returns the delegate's descriptor rather than the inherited fd field of this wrapper.
     */
    public FileDescriptor getFileDescriptor() {
        return (FileDescriptor) delegateProtectedMethodWithoutIOException("getFileDescriptor", NO_CLASSES, NO_OBJECTS);
    }

    public InetAddress getInetAddress() {
        return (InetAddress) delegateProtectedMethodWithoutIOException("getInetAddress", NO_CLASSES, NO_OBJECTS);
    }

    public int getPort() {
        return (Integer) delegateProtectedMethodWithoutIOException("getPort", NO_CLASSES, NO_OBJECTS);
    }

    public boolean supportsUrgentData() {
        return (Boolean) delegateProtectedMethodWithoutIOException("supportsUrgentData", NO_CLASSES, NO_OBJECTS);
    }

    public void sendUrgentData(int data) throws IOException {
        delegateProtectedMethod("sendUrgentData", new Class[] {int.class}, new Object[] {data});

    }

    public int getLocalPort() {
        return (Integer) delegateProtectedMethodWithoutIOException("getLocalPort", NO_CLASSES, NO_OBJECTS);
    }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        delegateProtectedMethodWithoutIOException("setPerformancePreferences", new Class[] {int.class, int.class,
            int.class}, new Object[] {connectionTime, latency, bandwidth});
    }

    /**
     * Socket options are applied to the delegate, because the delegate owns the actual descriptor.
     */
    public void setOption(int optID, Object value) throws SocketException {
        delegateProtectedMethodWithSocketException("setOption", new Class[] {int.class, Object.class}, new Object[] {
            optID, value});
    }

    public Object getOption(int optID) throws SocketException {
        return delegateProtectedMethodWithSocketException("getOption", new Class[] {int.class}, new Object[] {optID});
    }
}
