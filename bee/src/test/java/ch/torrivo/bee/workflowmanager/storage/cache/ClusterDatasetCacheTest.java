/*
 * Lays out a cache folder by hand, with dataset folders, .h5 files and hidden size markers, then
 * builds the cache over it and checks what it loaded or purged. A dataset's age is its
 * modification time, which the purge compares with the expiry.
 */
package ch.torrivo.bee.workflowmanager.storage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.torrivo.bee.util.FileUtils;

/**
 * The rules of the cache state on disk: the markers read at start, and the purge of datasets unused
 * for longer than the expiry (storage.clustercache.expire, in minutes).
 */
public class ClusterDatasetCacheTest
{
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    /** A cached dataset as the cache leaves it: its folder (or .h5 file) and its marker. */
    private File cached(String id, String name, long size, long ageMillis) throws IOException
    {
        File dataset = new File(root.getRoot(), "BeeDatasetCache/" + name);
        dataset.getParentFile().mkdirs();
        if (name.endsWith(".h5"))
        {
            dataset.createNewFile();
        } else
        {
            dataset.mkdir();
        }
        // Backdating the modification time makes the dataset look unused for ageMillis.
        dataset.setLastModified(System.currentTimeMillis() - ageMillis);
        marker(id, size);
        return dataset;
    }

    private File marker(String id, long size) throws IOException
    {
        File marker = new File(root.getRoot(), "BeeDatasetCache/." + id + "_IS_CACHED");
        // The cache adds up these sizes, so DS1's 40 plus H5DS's 8 gives the 48 expected after
        // start.
        Files.write(marker.toPath(), ("dataset.size=" + size + "\n").getBytes(StandardCharsets.UTF_8));
        return marker;
    }

    private ClusterDatasetCache start(long expireMinutes) throws Exception
    {
        // Only the root, the expiry and the .h5 suffix vary here. The other arguments stay null,
        // -1 or a NullCacheSizeChecker.
        return new ClusterDatasetCache(FileUtils.resolvePath(root.getRoot().getPath()), null, new NullCacheSizeChecker(), null, -1,
                expireMinutes, ".h5");
    }

    @Test
    public void markersAreReadAtStartAndThoseWithoutTheirDatasetAreDropped() throws Exception
    {
        cached("DS1", "DS1", 40, 0);
        File container = cached("H5DS", "H5DS.h5", 8, 0);
        File lost = marker("GONE", 100);

        // An expiry of -1 is used where purging plays no part.
        ClusterDatasetCache cache = start(-1);

        assertTrue(cache.isCached("DS1"));
        assertTrue(cache.isCached("H5DS"));
        // getDatasetPath gives a file URI with three slashes, so the file:/ form from toURI is
        // rewritten before comparing.
        assertEquals(container.toURI().toString().replace("file:/", "file:///"), cache.getDatasetPath("H5DS"));
        assertFalse(cache.isCached("GONE"));
        // A marker whose dataset is missing is deleted from disk, not only skipped.
        assertFalse(lost.exists());
        assertEquals(48, cache.getCurrentSize());
    }

    @Test
    public void purgeEvictsDatasetsUnusedForLongerThanTheExpiryInMinutes() throws Exception
    {
        File old = cached("OLD", "OLD", 40, 10 * 60000L);
        File recent = cached("RECENT", "RECENT", 8, 60000L);
        // With 5 minutes, OLD at 10 minutes is past the expiry and RECENT at 1 minute is not, so
        // only RECENT's 8 bytes remain.
        ClusterDatasetCache cache = start(5);

        cache.purge();

        assertFalse(cache.isCached("OLD"));
        assertFalse(old.exists());
        assertFalse(new File(old.getParentFile(), ".OLD_IS_CACHED").exists());
        assertTrue(cache.isCached("RECENT"));
        assertTrue(recent.exists());
        assertEquals(8, cache.getCurrentSize());
    }
}
