// Stand-in for the outside module core (not served by any registry): the Application base class.
package core

import android.app.Application

open class CoreApplication : Application()
