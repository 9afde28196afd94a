package com.lanralix.neurosdk.neuro.ble;

import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * The list and semaphore are static, so every instance adds to and drains the same queue.
 */
public class NeuroBLEAppCMDQueue {
    public static  ArrayList<NeuroBLEAppCMD>        queue = new ArrayList<>();
    /**
     * Fair single-permit semaphore used as a lock around all list access. Once acquired, it is
     * released in finally on every path, including the early returns.
     */
    private static final Semaphore semaphore = new Semaphore(1,true);
    private static final int BLE_APP_CMD_MAX_SIZE = 10;

    public void addToQueue(NeuroBLEAppCMD neuroBleAppCMD) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        try {
            // Once more than BLE_APP_CMD_MAX_SIZE entries are held, new commands are dropped
            // without notice.
            if(queue.size()> BLE_APP_CMD_MAX_SIZE) {
                return;
            }
            // only one pending CMD_MODE_GET is kept in the queue
            if(neuroBleAppCMD.cmd ==PrivateProtocol.CMD_MODE_GET) {
                for (int i = 0; i< queue.size(); i++) {
                    if(queue.get(i).cmd ==PrivateProtocol.CMD_MODE_GET) {
                        return;
                    }
                }
            }
            queue.add(neuroBleAppCMD);
        } finally {
            semaphore.release();
        }
    }

    /**
     * Removes and returns the oldest command, first in first out. Returns null when the queue is
     * empty or the wait is interrupted.
     */
    public static NeuroBLEAppCMD getFromQueue() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        try {
            if(queue.size()==0) {
                return null;
            }
            NeuroBLEAppCMD r =queue.get(0);
            queue.remove(0);
            return r;
        } finally {
            semaphore.release();
        }
    }
}
