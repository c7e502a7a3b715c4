/*
 * Builds SQL that fills secured_ci in the CI table. INITIAL_UPDATE seeds it, and UPDATE copies a
 * parent's value into children that lack one. One run of UPDATE reaches only direct children of
 * CIs that already have a value, so deeper levels need repeated runs.
 */
package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.core.sql.{MssqlDialect, MysqlDialect, Queries, SqlDialect}
import com.torrotro.deployit.repository.sql.base.CIS._
import com.torrotro.deployit.security.sql.PermissionsSchema

class UpgraderQueries(val sqlDialect: SqlDialect) extends Queries {

  /**
   * Each CI listed in the permissions table becomes its own secured CI.
   */
  val INITIAL_UPDATE =
    sqlb"update $tableName set $secured_ci = $ID where $ID in (select ${PermissionsSchema.CI_ID} from ${PermissionsSchema.tableName})"

  // Propagates secured_ci from parent to child CIs, with dialect-specific join syntax
  val UPDATE = sqlDialect match {
    case MysqlDialect =>
      sqlb"update $tableName c inner join $tableName p on (p.$ID = c.$parent_id and p.$secured_ci is not null) set c.$secured_ci = p.$secured_ci where c.$secured_ci is null"
    case MssqlDialect =>
      sqlb"update c set c.$secured_ci = p.$secured_ci from $tableName c inner join $tableName p on (p.$ID = c.$parent_id and p.$secured_ci is not null) where c.$secured_ci is null"
    // The exists clause restricts updated rows to children whose parent holds a value, as the join
    // conditions do in the other dialects.
    case _ =>
      sqlb"update $tableName set $secured_ci = (select $secured_ci from $tableName p where p.$ID = $tableName.$parent_id) where $secured_ci is null and exists(select * from $tableName p where p.$ID = $tableName.$parent_id and p.$secured_ci is not null)"
  }
}
