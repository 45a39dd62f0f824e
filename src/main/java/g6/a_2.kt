package g6

import java.util.concurrent.CancellationException

object a_2 {
    val p: Class<*> = CancellationException::class.java
}
