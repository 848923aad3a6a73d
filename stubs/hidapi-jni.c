/* Stand-in for hidapi's native library libhidapi-jni-64: Pedometer.java loads it by name.
   It holds nothing; the stand-in pedometer is in com/codeminders/hidapi/. */
