package app.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

// Maps primitive classes to their boxed wrapper classes
@Suppress("UNCHECKED_CAST")
val <T : Any> KClass<T>.javaObjectType: Class<T>
	get() = boxed((this as ClassBasedDeclarationContainer).jClass) as Class<T>

// Outside the KClass receiver, where `java` would name KClass.java rather than the package
private fun boxed(jClass: Class<*>): Class<*> =
		if (jClass.isPrimitive)
			// Primitive classes are named by their Java keyword, so int::class maps to
			// java.lang.Integer; any other class is returned as it is.
			when (jClass.name) {
				"boolean" -> java.lang.Boolean::class.java
				"byte" -> java.lang.Byte::class.java
				"short" -> java.lang.Short::class.java
				"char" -> java.lang.Character::class.java
				"int" -> java.lang.Integer::class.java
				"float" -> java.lang.Float::class.java
				"long" -> java.lang.Long::class.java
				"double" -> java.lang.Double::class.java
				"void" -> java.lang.Void::class.java
				else -> jClass
			}
		else
			jClass
