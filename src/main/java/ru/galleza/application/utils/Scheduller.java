/*
 * Runs one delayed Runnable at a time, each on its own Worker thread. Scheduling again interrupts
 * the pending worker, so only the latest request runs its task.
 */
package ru.galleza.application.utils;

public class Scheduller {
	private Worker currentTask = null;

	public void schedulle(final Runnable code, long delayInMillis) {
		if (currentTask != null) {
			currentTask.interrupt();
		}

		currentTask = new Worker(code, delayInMillis);
		currentTask.start();
	}

	public static class Worker extends Thread {
		private final Runnable task;
		private final Long delay;

		public Worker(Runnable task, Long delayInMillis) {
			this.task = task;
			this.delay = delayInMillis;
		}

		@Override
		public void run() {
			try {
				sleep(delay);

				// An interrupt during sleep throws and skips the task, and this check also skips
				// it if the interrupt lands just after sleep returns.
				if (!isInterrupted()) {
					task.run();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isActive() {
		return (currentTask != null) && !currentTask.isInterrupted() && currentTask.isAlive();
	}
}
