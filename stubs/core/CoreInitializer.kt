// Stand-in for the outside module core (not served by any registry): its set-up has nothing to
// prepare here.
package core

import android.app.Application

object CoreInitializer {
    fun init(app: Application) {}
}
