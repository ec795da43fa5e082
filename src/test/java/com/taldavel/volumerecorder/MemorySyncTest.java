package com.taldavel.volumerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemorySyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] audio = {1, 2, 3, 4};
    private final List<String> queries = new ArrayList<>();
    private final List<byte[]> bodies = new ArrayList<>();
    private HttpServer server;

    /** A Memory server on the port of memory_sync_url, answering every POST with status. */
    private void startServer(int status) throws IOException {
        int port = URI.create(app.getString(R.string.memory_sync_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/recordings", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            bodies.add(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private void queueRecording() throws IOException {
        File file = new File(app.getFilesDir(), "recording_1.m4a");
        Files.write(file.toPath(), audio);
        MemorySyncManager.queueRecording(app, file, 1000, 2000);
    }

    /** Runs the sync job as JobScheduler would and waits for it to finish. */
    private ShadowJobService runSyncJob() throws InterruptedException {
        MemorySyncJobService job = Robolectric.buildService(MemorySyncJobService.class).create().get();
        job.onStartJob(null);
        ShadowJobService shadow = shadowOf(job);
        for (int i = 0; i < 200 && !shadow.getIsJobFinished(); i++) Thread.sleep(25);
        assertTrue(shadow.getIsJobFinished());
        return shadow;
    }

    @Test
    public void queuedRecordingSchedulesTheJobThatUploadsIt() throws Exception {
        startServer(201);
        queueRecording();
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(MemorySyncJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
        assertTrue(jobs.get(0).isPersisted());

        assertFalse(runSyncJob().getIsRescheduleNeeded());
        assertEquals("name=recording_1.m4a&startedAt=1000&stoppedAt=2000", queries.get(0));
        assertArrayEquals(audio, bodies.get(0));
        assertEquals(0, MemorySyncManager.pendingCount(app));
    }

    @Test
    public void failedUploadStaysQueuedAndAsksForRetry() throws Exception {
        startServer(500);
        queueRecording();
        assertTrue(runSyncJob().getIsRescheduleNeeded());
        assertEquals(1, queries.size());
        assertEquals(1, MemorySyncManager.failedCount(app));

        server.stop(0);
        assertTrue(runSyncJob().getIsRescheduleNeeded());
        assertEquals(1, MemorySyncManager.failedCount(app));
    }
}
