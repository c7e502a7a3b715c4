package com.torrotro.xlplatform.repository.jackrabbit.crash

import com.torrotro.xlplatform.repository.XlRepositoryConfig
import com.typesafe.config.ConfigFactory

// Starts the crash tool on the repository that the settings (xl.repository) describe.
object CrashToolMain extends App {
  new CrashTool(new XlRepositoryConfig(ConfigFactory.load().getConfig("xl.repository"))).run()
}
