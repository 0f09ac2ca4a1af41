package unnamed;

import android.util.Log;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Runs queued tasks in FIFO order on one background thread, started on demand.
 */
public final class HttpTaskManager {

    private final Queue<HttpTask> taskQueue;
    private TaskWorker worker;
    private HttpClientFactory clientFactory;

    public HttpTaskManager() {
        taskQueue = new LinkedBlockingQueue<HttpTask>();
        worker = null;
        clientFactory = null;
        clientFactory = HttpClientFactory.getInstance();
    }

    public final synchronized void addTask(HttpTask task) {

        taskQueue.add(task); // add task

        // A worker lives only while the queue has tasks; it clears itself on finding the queue
        // empty, under the same lock as this add, so the next add starts a new thread.
        if (worker == null) { // create worker
            worker = new TaskWorker();
            new Thread(worker, "HTTP_TASK_HANDLER").start();
        }
    }

    private final class TaskWorker implements Runnable {

        @Override
        public final void run() {
            
            Log.i("FeedbcakClient", getClass().getSimpleName()
                    + " HTTP TASK　HANDLER　START");           

            while (true) {

                // poll does not block; an empty queue ends the worker.
                HttpTask task;
                synchronized (HttpTaskManager.this) {
                    task = taskQueue.poll();

                    // worker 结束
                    if (task == null) {
                        worker = null;
                        Log.i("FeedbcakClient", getClass().getSimpleName()
                                + " HTTP TASK　HANDLER　STOP");        
                        break;
                    }
                }
                
                // The client is fetched for each task from the shared factory.
                HttpClient client = HttpTaskManager.this.clientFactory.getClient();
                HttpUriRequest request = task.createRequest();
                ResponseListener listener = task.getResponseListener();

                // 创建request 失败
                if (request == null) {
                    Log.i("FeedbcakClient", "HttpTaskManager : GET null request from HttpTask");
                    continue;
                }

                // 请求
                try {
                    HttpResponse response = client.execute(request);
                    Log.d("FeedbcakClient", "HttpTaskManager : execute request "
                            + request.getRequestLine().getUri());
                    // Listener callbacks run here on the worker, so a slow callback delays the
                    // next upload.
                    if (listener != null && response != null) {
                        listener.onResponse(response);
                    }
                } catch (ClientProtocolException e) {
                    if (listener != null) {
                        listener.onError(e);
                    }

                } catch (IOException e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                } catch (RuntimeException e) {
                    // The worker goes on to the next task, so a failing task or listener does not
                    // leave the queue without a worker.
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
            }
        }
    }
}
