package en.kve.free.learncolor

import android.os.AsyncTask
import android.widget.ProgressBar

/**
 * Fills a ProgressBar off the main thread and then runs action on the main thread, unless stop was
 * called first.
 */
class ProgressWait(val progress:ProgressBar, val action:()->Unit) : AsyncTask<Void, Int, Boolean>() {
    var running = true

    override fun doInBackground(vararg params: Void): Boolean {
        var i = 0
        // 100 steps of 20 ms each fill the bar in about two seconds.
        while(running && i < 100) {
            i++
            Thread.sleep(20)
            publishProgress(i)
        }
        // Returns false after stop(); onPostExecute checks again for a stop() that comes later.
        return running
    }

    override fun onProgressUpdate(vararg values: Int?) {
        progress.progress = values[0]!!
    }

    override fun onPostExecute(result: Boolean?) {
        // The second check on running covers a stop that arrives after doInBackground has
        // returned.
        if(result!! && running) {
            action()
        }
    }

    fun stop() {
        running = false
    }
}
