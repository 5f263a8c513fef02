package unnamed;

import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.util.TreeSet;

/**
 * Evicts the least recently used spans of the streaming cache once it holds more than maxBytes.
 * Unlike ExoPlayer's own evictor the limit can change while the cache is open (the streaming
 * cache size setting); a smaller limit takes effect at the next span that is added or started.
 */
public class LruCacheEvictor implements CacheEvictor {
    private volatile long maxBytes;
    private final TreeSet<CacheSpan> leastRecentlyUsed = new TreeSet<>((a, b) -> {
        if (a.lastTouchTimestamp != b.lastTouchTimestamp) {
            return a.lastTouchTimestamp < b.lastTouchTimestamp ? -1 : 1;
        }
        return a.compareTo(b);
    });
    private long currentSize;

    public LruCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public long getMaxBytes() {
        return maxBytes;
    }

    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public boolean requiresCacheSpanTouches() {
        return true;
    }

    @Override
    public void onCacheInitialized() {
    }

    @Override
    public synchronized void onStartFile(Cache cache, String key, long position, long length) {
        if (length != -1) {
            evictCache(cache, length);
        }
    }

    @Override
    public synchronized void onSpanAdded(Cache cache, CacheSpan span) {
        leastRecentlyUsed.add(span);
        currentSize += span.length;
        evictCache(cache, 0);
    }

    @Override
    public synchronized void onSpanRemoved(Cache cache, CacheSpan span) {
        leastRecentlyUsed.remove(span);
        currentSize -= span.length;
    }

    @Override
    public synchronized void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
        onSpanRemoved(cache, oldSpan);
        onSpanAdded(cache, newSpan);
    }

    private void evictCache(Cache cache, long requiredSpace) {
        while (currentSize + requiredSpace > maxBytes && !leastRecentlyUsed.isEmpty()) {
            cache.removeSpan(leastRecentlyUsed.first());
        }
    }
}
