package edu.quaradex.its.common.logging.nio;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelectionKey;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * The JDK's selectors accept only the JDK's own channels, so this one registers what a logging
 * channel wraps with the JDK's selector and hands back a key of its own, whose channel() is the
 * logging channel. Reads and writes through key.channel() are then logged and counted.
 * <p>
 * Each wrapped key carries this selector's key as its attachment, so keys() and selectedKeys() are
 * views of the wrapped selector's sets.
 */
class LoggingSelector extends AbstractSelector {

    private final AbstractSelector delegate;

    LoggingSelector(SelectorProvider provider, AbstractSelector delegate) {
        super(provider);
        this.delegate = delegate;
    }

    @Override
    protected SelectionKey register(AbstractSelectableChannel ch, int ops, Object att) {
        // Channels the provider does not wrap (pipes, datagram channels) register as they are.
        SelectableChannel registered = ch;
        if (ch instanceof LoggingSocketChannel) {
            registered = ((LoggingSocketChannel) ch).delegate;
        } else if (ch instanceof LoggingServerSocketChannel) {
            registered = ((LoggingServerSocketChannel) ch).delegate;
        }
        LoggingSelectionKey key = new LoggingSelectionKey(ch);
        key.attach(att);
        try {
            // Registered with no interest first, so that no selection meets the key before it
            // knows its wrapped key.
            key.delegate = registered.register(this.delegate, 0, key);
            key.delegate.interestOps(ops);
        } catch (ClosedChannelException e) {
            // The caller has checked that the channel is open, and closing it closes what it wraps
            throw new AssertionError(e);
        }
        return key;
    }

    @Override
    public Set<SelectionKey> keys() {
        return new KeyView(this.delegate.keys());
    }

    @Override
    public Set<SelectionKey> selectedKeys() {
        return new KeyView(this.delegate.selectedKeys());
    }

    @Override
    public int selectNow() throws IOException {
        deregisterCancelledKeys();
        return this.delegate.selectNow();
    }

    @Override
    public int select(long timeout) throws IOException {
        deregisterCancelledKeys();
        return this.delegate.select(timeout);
    }

    @Override
    public int select() throws IOException {
        deregisterCancelledKeys();
        return this.delegate.select();
    }

    @Override
    public Selector wakeup() {
        this.delegate.wakeup();
        return this;
    }

    /**
     * A key cancelled since the last selection cancels its wrapped key, which the wrapped selector
     * then drops from its sets as it selects.
     */
    private void deregisterCancelledKeys() {
        Set<SelectionKey> cancelled = cancelledKeys();
        synchronized (cancelled) {
            for (SelectionKey key : cancelled) {
                ((LoggingSelectionKey) key).delegate.cancel();
                deregister((AbstractSelectionKey) key);
            }
            cancelled.clear();
        }
    }

    @Override
    protected void implCloseSelector() throws IOException {
        // Closing the wrapped selector empties its key set, so the keys are taken first.
        ArrayList<SelectionKey> registered = new ArrayList<SelectionKey>(keys());
        this.delegate.close();
        for (SelectionKey key : registered) {
            deregister((AbstractSelectionKey) key);
        }
    }

    /**
     * The wrapped selector's set seen through the attachments. It may be shrunk where the wrapped
     * set may, and never grown.
     */
    private static class KeyView extends AbstractSet<SelectionKey> {
        private final Set<SelectionKey> delegateKeys;

        KeyView(Set<SelectionKey> delegateKeys) {
            this.delegateKeys = delegateKeys;
        }

        @Override
        public Iterator<SelectionKey> iterator() {
            final Iterator<SelectionKey> it = this.delegateKeys.iterator();
            return new Iterator<SelectionKey>() {
                public boolean hasNext() {
                    return it.hasNext();
                }

                public SelectionKey next() {
                    return (SelectionKey) it.next().attachment();
                }

                public void remove() {
                    it.remove();
                }
            };
        }

        @Override
        public int size() {
            return this.delegateKeys.size();
        }
    }

    private class LoggingSelectionKey extends AbstractSelectionKey {
        private final SelectableChannel channel;
        private SelectionKey delegate;

        LoggingSelectionKey(SelectableChannel channel) {
            this.channel = channel;
        }

        @Override
        public SelectableChannel channel() {
            return this.channel;
        }

        @Override
        public Selector selector() {
            return LoggingSelector.this;
        }

        /**
         * The wrapped key is cancelled only at the next selection, but this one is invalid at once.
         */
        private SelectionKey validDelegate() {
            if (!isValid()) {
                throw new CancelledKeyException();
            }
            return this.delegate;
        }

        @Override
        public int interestOps() {
            return validDelegate().interestOps();
        }

        @Override
        public SelectionKey interestOps(int ops) {
            validDelegate().interestOps(ops);
            return this;
        }

        @Override
        public int readyOps() {
            return validDelegate().readyOps();
        }
    }
}
