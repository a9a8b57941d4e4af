package com.welvetix.zoopandroidsdk.commons;

import java.util.Vector;

/********************************************************************************
 * This is a queue handler.
 */
public class ZoopQueue
{
	
	private static ZoopQueue instance = null;

	Vector<Runnable> vectorQueueDispatcher = new Vector<Runnable>();

	private boolean sendLogRealTime = false;
	
	ZoopQueueThread queueThread = null;


	public static ZoopQueue getInstance() {
		
		if(instance == null)
		{
			instance = new ZoopQueue();
		}
		
		return instance;
	}

	public void addQueuedRunnable(Runnable runnableToQueue, int seconds) {
		vectorQueueDispatcher.add(runnableToQueue);

		// if the queue is not running at this point, run it.
		if (queueThread == null || !queueThread.isAlive()) {
			queueThread = new ZoopQueueThread();
			queueThread.start();
		}
	}

	public void removeQueuedRunnable(Runnable runnableToUnqueue ) {
		vectorQueueDispatcher.remove(runnableToUnqueue);
	}

	private class ZoopQueueThread 
	extends Thread
	{
		// this is a one-shot thread, which goes until there are no more
		// elements in the queue. at that point, it dies.
		public ZoopQueueThread() {
			super("Zoop QT");
		}

		@Override
		public void run() {
			int i;
			
			// Runnables are not removed after running. Each pass runs every queued runnable again
			// until removeQueuedRunnable drops it.
			int numberOfQueueRunners = vectorQueueDispatcher.size();
			
			while (numberOfQueueRunners > 0) {
					try {
						// The count is fixed before the pass. A runnable added mid-pass waits for
						// the next pass. A removal mid-pass can make Vector.get throw, which the
						// catch logs.
						for( i = 0; i < numberOfQueueRunners; i++ ) {
							vectorQueueDispatcher.get(i).run();
						}

						// The interval is reread every pass and is in seconds (3 gives 3000 ms). A
						// missing parameter throws, and the loop then runs again without sleeping.
						int queueSleepTime = APIParameters.getInstance().getIntParameter(878194);
						
						Thread.sleep(queueSleepTime * 1000);

						numberOfQueueRunners = vectorQueueDispatcher.size();

					} catch (Exception e) {
						ZLog.exception(677583, e);
						numberOfQueueRunners = vectorQueueDispatcher.size();
					}
			}
		}
	}	
	

}
