/*
 * start initialises the SDK, registers a ringing listener that accepts every incoming call, and
 * authenticates; the caller dials only after authentication succeeds. One DirectCallListener
 * serves both the dialled and the accepted call. On connect the caller schedules end on the
 * main-thread handler, and on end either side fetches up to five call logs and then sets done.
 * done is the only completion signal, polled through isDone from outside. It is also set when
 * authentication or dialing fails, so a waiter does not hang.
 */
package example;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.sendbird.calls.AcceptParams;
import com.sendbird.calls.AuthenticateParams;
import com.sendbird.calls.DialParams;
import com.sendbird.calls.DirectCall;
import com.sendbird.calls.DirectCallLog;
import com.sendbird.calls.DirectCallLogListQuery;
import com.sendbird.calls.SendBirdCall;
import com.sendbird.calls.handler.DirectCallListener;
import com.sendbird.calls.handler.SendBirdCallListener;

/**
 * One user of a direct call, through the public API only. With a callee it dials, waits for the
 * call to connect and ends it after a few seconds; without one it accepts the call that rings.
 * Either way it prints the events it sees and, once the call has ended, the user's call log.
 */
public final class CallExample {
    private final Context context;
    private final String userId;
    private final String calleeId;
    /**
     * Bound to the main looper, so the delayed end runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean done;

    public CallExample(Context context, String userId, String calleeId) {
        this.context = context;
        this.userId = userId;
        this.calleeId = calleeId;
    }

    public boolean isDone() {
        return done;
    }

    public void start(String appId) {
        SendBirdCall.init(context, appId);
        SendBirdCall.addListener("example", new SendBirdCallListener() {
            @Override
            public void onRinging(DirectCall call) {
                print("ringing: call " + call.getCallId() + " from " + call.getCaller().getUserId());
                // The listener is attached before accept, so callbacks that follow the accept
                // reach it.
                call.setListener(listener);
                call.accept(new AcceptParams());
            }
        });
        SendBirdCall.authenticate(new AuthenticateParams(userId), (user, e) -> {
            if (e != null) {
                print("authenticate failed: " + e.getMessage());
                done = true;
                return;
            }
            print("authenticated as " + user.getUserId());
            if (calleeId != null) {
                // The callback only reports the dial result; call events come through the listener
                // attached to the returned call.
                DirectCall call = SendBirdCall.dial(new DialParams(calleeId), (c, error) -> {
                    if (error != null) {
                        print("dial failed: " + error.getMessage());
                        done = true;
                    } else {
                        print("dialing: call " + c.getCallId() + " to " + calleeId);
                    }
                });
                if (call != null) call.setListener(listener);
            }
        });
    }

    /**
     * Field initialisers run during construction, so this is set before start can be called even
     * though it is declared later.
     */
    private final DirectCallListener listener = new DirectCallListener() {
        @Override
        public void onConnected(DirectCall call) {
            print("connected: call " + call.getCallId());
            // Only the dialling side ends the call, 3000 ms after connecting; the callee waits for
            // the remote end.
            if (calleeId != null) handler.postDelayed(call::end, 3000);
        }

        @Override
        public void onEnded(DirectCall call) {
            print("ended: call " + call.getCallId() + ", end result " + call.getEndResult());
            // Asks for at most five call log entries.
            SendBirdCall.createDirectCallLogListQuery(new DirectCallLogListQuery.Params().setLimit(5))
                    .next((logs, e) -> {
                        if (logs != null) {
                            for (DirectCallLog log : logs) {
                                print("call log: " + log.getCallId() + " " + log.getEndResult()
                                        + " duration " + log.getDuration() + " ms, ended by "
                                        + log.getEndedUserId());
                            }
                        }
                        // done is set whether or not logs arrived, so a failed query still ends
                        // the run.
                        done = true;
                    });
        }
    };

    private void print(String line) {
        // Prefixed with the user id, so interleaved output from caller and callee can be told
        // apart.
        System.out.println("[" + userId + "] " + line);
    }
}
