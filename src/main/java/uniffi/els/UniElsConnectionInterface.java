/*
 * Declares the connection contract for a messaging session: closing it, reporting app state,
 * reading the current event, registering event and message callbacks, making message IDs, and
 * sending business messages, acks and pings. Every operation follows Kotlin's suspending-call
 * convention: it takes a Continuation that receives the result and returns Object.
 */
package uniffi.els;

import B8.MessageId;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

/**
 * Implementations must accept callbacks through the setter methods before events or messages can
 * reach them.
 */
public interface UniElsConnectionInterface {
    /**
     * Interface fields are implicitly static and final, so this shares the single Companion
     * instance.
     */
    Companion Companion_2 = Companion.$$INSTANCE;

    // 断开连接
    public Object disconnect(@NotNull Continuation<? super Unit> continuation);

    // 上报应用状态
    public Object reportAppEvent_OsBMiQA(@NotNull UniAppEventType event, int value, @NotNull Continuation<? super Unit> continuation);

    // 查询当前状态
    public Object queryCurrentEvent(@NotNull Continuation<? super UniElsEvent> continuation);

    // 设置事件回调
    public Object setUniEventCallBack(@NotNull UniEventCallback uniEventCallback, @NotNull Continuation<? super Unit> continuation);

    // 设置消息事件回调
    public Object setUniMsgCallBack(@NotNull UniMsgCallback uniMsgCallback, @NotNull Continuation<? super Unit> continuation);

    // 生成消息ID
    public Object genMessageId_OGnWXxg(@NotNull Continuation<? super MessageId> continuation);

    // 发送业务消息
    public Object sendBizMessage_OpIH0os(byte msgId, @NotNull byte[] payloadBytes, @NotNull UniSerializeAlg serializeAlg, @NotNull UniBizMode mode, int timeoutSec, int pachetId, int uidTo, @NotNull Continuation<? super byte[]> continuation);

    // 发送Ack消息
    public Object sendAck_lBUiN5w(byte msgId, int uidFrom, int msgIdEcho, @NotNull Continuation<? super Unit> continuation);

    // 发送Ping消息
    public Object sendPing_t3GQkyU(int firstLimit, int secondLimit, @NotNull Continuation<? super Unit> continuation);

    public static final class Companion {
        static final /* synthetic */ Companion $$INSTANCE = new Companion();

        /**
         * The private constructor leaves $$INSTANCE as the only Companion object.
         */
        private Companion() {
        }
    }
}
