/*
 * Checks that javaObjectType maps Int to the boxed Integer class and leaves String's class
 * unchanged.
 */
package app.reflect

import org.junit.Assert.assertEquals
import org.junit.Test

class JvmClassMappingTest {
    @Test
    fun primitivesBoxAndOtherClassesStay() {
        assertEquals(Integer::class.java, Int::class.javaObjectType)
        assertEquals(String::class.java, String::class.javaObjectType)
    }
}
