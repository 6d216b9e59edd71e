/*
 * Runs one delayed task at a time, each on its own thread. Scheduling a new task interrupts the
 * previous worker, whose sleep then throws, so its task is skipped; isActive checks only the
 * latest worker.
 */
package ru.galleza.application.utils;

public class TaskScheduller {
	private Worker currentTask = null;

	public void schedulle(Runnable task, long delay) {
		if (currentTask != null) {
			currentTask.interrupt();
		}
		currentTask = new Worker(task, delay);
		currentTask.start();
	}

	public boolean isActive() {
		return currentTask != null && !currentTask.isInterrupted()
				&& currentTask.isAlive();
	}

	public static class Worker extends Thread {
		private final Runnable task;
		private final Long delay;

		public Worker(Runnable task, Long delay) {
			this.task = task;
			this.delay = delay;
		}

		@Override
		public void run() {
			try {
				sleep(delay);
				if (!isInterrupted()) {
					task.run();
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
}
