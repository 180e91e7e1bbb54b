// Stand-in for the Expo Modules runtime (expo-modules-core): a JavaScript object as a class.
package expo.modules.kotlin.records

interface Record

// Marks a record property that a JavaScript object's key of the same name sets.
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field

// Reads a JavaScript object (numbers arrive as Double) into a new record; keys left out keep their
// defaults.
fun <T : Record> recordFrom(type: Class<T>, values: Map<*, *>?): T {
  val record = type.getDeclaredConstructor().newInstance()
  for (field in type.declaredFields) {
    if (!field.isAnnotationPresent(Field::class.java) || values?.containsKey(field.name) != true) continue
    val value = values[field.name]
    field.isAccessible = true
    // Only Int fields are converted from the arriving number; expo-modules-core converts other
    // field types as well.
    field.set(record, if (field.type == Int::class.javaPrimitiveType) (value as Number).toInt() else value)
  }
  return record
}
