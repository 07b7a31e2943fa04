/*
 * A channel promise whose timed await rethrows the failure cause, even a checked exception,
 * through PlatformDependent.throwException; without a failure it returns the usual
 * completed-or-timed-out result.
 */
package netbank.firm.handler;

import io.netty.channel.Channel;
import io.netty.channel.DefaultChannelPromise;
import io.netty.util.internal.PlatformDependent;

import java.util.concurrent.TimeUnit;

public class DcfirmChannelPromise extends DefaultChannelPromise {

    public DcfirmChannelPromise(final Channel channel) {
        super(channel);
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        boolean result = super.await(timeout, unit);
        Throwable cause = cause();
        if (null == cause) {
            return result;
        }
        PlatformDependent.throwException(cause);
        return result;
    }
}
