/*
 * Builds a query constraint that matches a property against any of several values, by OR-ing one
 * equality comparison per value onto an empty starting constraint.
 */
package com.torrotro.xlplatform.repository.jcrsql2

object ConstraintHelpers {
  def propertyIn(s: Selector, property: String, values: Seq[AnyRef]): Constraint = {
    propertyIn(PropertyValue(s, property), values)
  }

  def propertyIn(pv: PropertyValue, values: Seq[AnyRef]): Constraint = {
    // With an empty values sequence, EmptyConstraint comes back unchanged.
    values.foldLeft[Constraint](EmptyConstraint) { (c, v) =>
      c.or(Comparison(pv, Operator.Equals, v))
    }
  }
}
