/*
 * Checks how RequestQueue splits requests, and how TimeOutChecker withdraws them from the shared
 * instance.
 */
package com.norvazo.jpos.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RequestQueueTest {
    @Test
    public void dividesRequestsLongerThanReqBufSizeUnlessToldNotTo() throws Exception {
        RequestQueue queue = new RequestQueue();
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // 3000 bytes split by 1280 into 1280, 1280 and 440. With false the request stays whole,
        // and exactly 1280 bytes is one piece.
        queue.addRequest(data);
        queue.addRequest(data, false);
        queue.addRequest(new byte[1280]);

        assertArrayEquals(Arrays.copyOfRange(data, 0, 1280), queue.takeRequest());
        assertArrayEquals(Arrays.copyOfRange(data, 1280, 2560), queue.takeRequest());
        assertArrayEquals(Arrays.copyOfRange(data, 2560, 3000), queue.takeRequest());
        assertArrayEquals(data, queue.takeRequest());
        assertEquals(1280, queue.takeRequest().length);
    }

    @Test
    public void timeOutCheckerWithdrawsAnUnsentStatusRequestUnlessInterrupted() throws Exception {
        RequestQueue shared = RequestQueue.getInstance();
        byte[] withdrawn = { 0x1b, 'f' };
        byte[] kept = { 0x10, 0x04, 0x05 };
        // The queue holds clones, so each checker finds its request by content. Only the timed-out
        // checker withdraws its request, leaving kept as the next one taken.
        shared.addRequest(withdrawn.clone(), false);
        shared.addRequest(kept.clone(), false);
        Thread timedOut = new Thread(new TimeOutChecker(withdrawn, 50));
        Thread interrupted = new Thread(new TimeOutChecker(kept, 5000));
        timedOut.start();
        interrupted.start();
        interrupted.interrupt();
        timedOut.join();
        interrupted.join();

        assertArrayEquals(kept, shared.takeRequest());
        assertEquals(-1, new BlockingReadStatus(100).readData(new byte[4]));
    }
}
