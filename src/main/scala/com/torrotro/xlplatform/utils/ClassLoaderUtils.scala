package com.torrotro.xlplatform.utils

object ClassLoaderUtils {

  // The thread's context class loader, else the one that loaded this class.
  def classLoader(): ClassLoader =
    Option(Thread.currentThread().getContextClassLoader).getOrElse(getClass.getClassLoader)
}
