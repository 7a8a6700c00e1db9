/*
 * Runs queued Runnables one at a time on a single worker thread, moving on only when the caller
 * reports the outcome. addTask only enqueues, and runTask submits the head of the list without
 * removing it. runOver(true) drops that head and submits the next one, while runOver(false)
 * submits the same head again. The list is guarded by its own monitor, and TaskTracker counts
 * tasks added but not yet finished successfully.
 */
package cn.alvato.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SingleExecutor {
   private final static String LOGTAG = "SingleExecutor";
   /**
    * Pending tasks in order; index 0 is the running or next task, and it stays here until
    * runOver(true).
    */
   private List<Runnable> taskList;
   private boolean running = false;
   private ExecutorService executorService;
   private TaskSubmitter taskSubmitter;
   private TaskTracker taskTracker;

   /**
    * Creates the task list, the single-thread executor and its helpers.
    */
   public SingleExecutor() {
	  taskList = new ArrayList<Runnable>();
	  executorService = Executors.newSingleThreadExecutor();
      taskSubmitter = new TaskSubmitter(this);
      taskTracker = new TaskTracker(this);
   }

   /**
    * Stop task execution.
    */
   public void stop() {
      Log.d(LOGTAG, "stop()...");
      executorService.shutdown();
   }

   public TaskSubmitter getTaskSubmitter() {
      return taskSubmitter;
   }

   public TaskTracker getTaskTracker() {
      return taskTracker;
   }
   
   public ExecutorService getExecutorService(){
	   return executorService;
   }
 
   /**
    * Submits the head without removing it, so calling this twice before runOver submits the same
    * task twice. With an empty list nothing runs until runTask is called again after addTask.
    */
   public void runTask(){
	   synchronized(taskList){
		   running = false; 
		   if(taskList.isEmpty()){
			   
		   }else{
			   Runnable runnable = taskList.get(0);
			   running = true;
			   taskSubmitter.submit(runnable);   		   
		   }
		   
	   }
   }
   
	/**
	 * Counts the task, then appends it; nothing starts here, so the caller must call runTask when
	 * the queue was idle.
	 */
	public void addTask(Runnable runnable){
		Log.d(LOGTAG, "addTask(runnable)...");
	    taskTracker.increase();
		
	    synchronized(taskList){
            taskList.add(runnable);
	    }
		Log.d(LOGTAG, "addTask(runnable)... done");
	}

	/**
	 * On success the finished head is removed and the count lowered; on failure the head stays, so
	 * runTask submits the same Runnable again.
	 */
	public void runOver(boolean bSuccess){
		   if(bSuccess){
			   synchronized(taskList){
				   if(taskList.isEmpty()){
					   
				   }else{
					   taskList.remove(0);
				   }
			   }
			   taskTracker.decrease();
			   
		   }
		
		runTask();
	}
   public class TaskSubmitter {
      final SingleExecutor notificationService;

      public TaskSubmitter(SingleExecutor notificationService) {
         this.notificationService = notificationService;
      }

      /**
       * Returns null without submitting once stop() has shut the executor down, or for a null
       * task; queued tasks then stay in the list.
       */
      public Future submit(Runnable task) {
         Future result = null;
         if (!notificationService.getExecutorService().isTerminated()
               && !notificationService.getExecutorService().isShutdown()
               && task != null) {
            result = notificationService.getExecutorService().submit(task);
         }
         return result;
      }
   }

   public class TaskTracker {
      final SingleExecutor notificationService;

      /**
       * Tasks added minus tasks finished successfully, changed only under the tracker's own
       * monitor.
       */
      public int count;

      public TaskTracker(SingleExecutor notificationService) {
         this.notificationService = notificationService;
         this.count = 0;
      }

      public void increase() {
         synchronized (notificationService.getTaskTracker()) {
            notificationService.getTaskTracker().count++;
            Log.d(LOGTAG, "Incremented task count to " + count);
         }
      }

      public void decrease() {
         synchronized (notificationService.getTaskTracker()) {
            notificationService.getTaskTracker().count--;
            Log.d(LOGTAG, "Decremented task count to " + count);
         }
      }
   }
}
