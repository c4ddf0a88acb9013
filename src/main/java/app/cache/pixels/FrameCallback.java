package app.cache.pixels;

// 文件解码线程的回调
public interface FrameCallback {
}
