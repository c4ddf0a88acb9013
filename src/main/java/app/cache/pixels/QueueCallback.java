package app.cache.pixels;

// 帧队列线程的回调
public interface QueueCallback {
}
