/*
 * Turns a SearchParameters object into a JcrQueryTemplate that selects configuration item nodes
 * under the selector "ci". createTemplate first collects one Condition per criterion that is set,
 * in a fixed order, then renders each Condition and joins them with AND into a query ordered by
 * node name. It then binds every parameterised value by name, and finally copies page size, page
 * and depth from the parameters. The conditions list is builder state filled during template
 * creation, so a second createTemplate call on the same builder appends every condition again.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.jcr.JcrQueryTemplate;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchQueryBuilder {
    /**
     * Placed directly before a % in a name to make that % a literal character instead of a
     * wildcard.
     */
    public static final String ESCAPE_CHARACTER = "\\";

    public static final String WILDCARD_CHARACTER = "%";

    /**
     * Char forms of the two strings above, compared one character at a time in
     * isWildCardBasedNameSearch.
     */
    static final char ESCAPE_CHAR = ESCAPE_CHARACTER.charAt(0);

    static final char WILDCARD_CHAR = WILDCARD_CHARACTER.charAt(0);

    /**
     * Name of the selector, matches the result column name of the search query
     */
    public static final String CI_SELECTOR_NAME = "ci";

    /**
     * NAME_IS, NAME_LIKE, ISCHILDNODE, ISDESCENDANTNODE and CONTAINS are internal tags that
     * Condition.build maps to their own formats, while = and LIKE are written into the query text
     * as operators.
     */
    private static final String EQUALITY_OPERATOR = "=";
    private static final String LIKE_OPERATOR = "LIKE";
    private static final String NAME_IS_OPERATOR = "NAME_IS";
    private static final String NAME_LIKE_OPERATOR = "NAME_LIKE";
    private static final String ISCHILDNODE_OPERATOR = "ISCHILDNODE";
    private static final String ISDESCENDANTNODE_OPERATOR = "ISDESCENDANTNODE";
    private static final String CONTAINS_OPERATOR = "CONTAINS";

    private final SearchParameters parameters;
    private final StringBuilder joins;

    private final List<Condition> conditions;

    /**
     * Gives each property condition its own parameter prefix, so the first property uses
     * _property1_ and the second _property2_.
     */
    private int nextPropertyId = 1;
    /**
     * When the requested type is one of these, no type condition is added at all.
     */
    private List<Type> baseTypes = Arrays.asList(Type.valueOf(ConfigurationItem.class),
            Type.valueOf(BaseConfigurationItem.class));

    public SearchQueryBuilder(SearchParameters parameters) {
        this.parameters = parameters;

        this.joins = new StringBuilder();
        this.conditions = new ArrayList<>();
    }

    /**
     * Build JcrQueryTemplate from search parameters
     *
     * @return JcrQueryTemplate built from selected search parameters.
     */
    protected JcrQueryTemplate createTemplate() {
        return createTemplate(new JcrQueryTemplateFactory());
    }

    /**
     * The order matters: conditions must exist before the query string is built, and the template
     * must exist before their values can be bound to it.
     */
    protected JcrQueryTemplate createTemplate(JcrQueryTemplateFactory factory) {
        createJoinsAndConditions();
        String queryString = constructQueryString();
        JcrQueryTemplate template =
                factory.createTemplate(queryString);
        addParameters(template);

        template.setResultsPerPage(parameters.getResultsPerPage());
        template.setPage(parameters.getPage());
        template.setDepth(parameters.getDepth());

        return template;
    }

    private String constructQueryString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ci.* FROM [deployit:configurationItem] AS ci");
        builder.append(joins.toString());
        // With no criteria set, the WHERE clause is left out and every configuration item is
        // selected.
        if (!conditions.isEmpty()) {
            builder.append(" WHERE ");
            // Each fragment is already wrapped in parentheses by build, so the OR alternatives
            // inside one condition stay grouped under the AND.
            builder.append(String.join(" AND ", conditions.stream().map(t -> t.build()).collect(Collectors.toList())));
        }
        builder.append(" ORDER BY NAME(ci)");
        logger.trace("Query string built: {}", builder.toString());
        return builder.toString();
    }

    private void addParameters(JcrQueryTemplate query) {
        for (Condition condition : this.conditions) {
            // Name and path conditions have no parameter because build writes their values into
            // the query as quoted literals.
            if (condition.parameter == null) {
                continue;
            }
            for (int i = 0; i < condition.values.length; i++) {
                // The key is the prefix plus the value index, which matches the $name build wrote,
                // e.g. _configurationItemTypeName0, _configurationItemTypeName1 or _property1_0.
                String key = condition.parameter + i;
                Object value = condition.values[i];
                query.setParameter(key, value);
                logger.trace("Bound {} to {}", key, value);
            }
        }
    }

    // joins and conditions

    private void createJoinsAndConditions() {
        // This call order is the order in which the conditions are ANDed in the query text.
        createConditionForParent();
        createConditionForAncestor();
        createConditionForName();
        createConditionForConfigurationItemTypeName();
        createConditionForDate();
        createConditionsForProperties();
    }

    private void createConditionForConfigurationItemTypeName() {
        // The requested type and each of its subtypes become one OR list of equality tests on
        // $configuration.item.type, all bound as parameters.
        if (this.parameters.getType() != null && !isBaseType(this.parameters.getType())) {
            List<String> types = new ArrayList<>();
            types.add(this.parameters.getType().toString());
            for (Type subtype : DescriptorRegistry.getSubtypes(this.parameters.getType())) {
                types.add(subtype.toString());
            }
            // The array is passed as the varargs values, so each type name becomes its own
            // alternative and its own binding.
            this.conditions.add(Condition.from(CI_SELECTOR_NAME, "$configuration.item.type", "_configurationItemTypeName", EQUALITY_OPERATOR, false, types.toArray(new Object[types.size()])));
        }
    }

    private boolean isBaseType(Type type) {
        return this.baseTypes.contains(type);
    }

    private void createConditionForParent() {
        if (Strings.isNotBlank(parameters.getParent())) {
            String parent = parameters.getParent();
            // A relative path gets a leading slash, so "Infrastructure" becomes "/Infrastructure".
            if (!parent.startsWith("/")) {
                parent = "/" + parent;
            }
            this.conditions.add(Condition.isChildNode(CI_SELECTOR_NAME, parent));
        }
    }

    private void createConditionForAncestor() {
        if (Strings.isNotBlank(parameters.getAncestor())) {
            String ancestor = parameters.getAncestor();
            if (!ancestor.startsWith("/")) {
                ancestor = "/" + ancestor;
            }
            // Unlike the parent condition, this one matches nodes at any depth below the ancestor,
            // not only direct children.
            this.conditions.add(Condition.isDescendantNode(CI_SELECTOR_NAME, ancestor));
        }
    }

    private void createConditionForName() {
        String name = parameters.getName();
        if (Strings.isNotBlank(name)) {
            // An exact search matches the name as given, including any % or backslash, without
            // looking at wildcards.
            if (parameters.isExactNameSearch()) {
                this.conditions.add(Condition.nameIs(CI_SELECTOR_NAME, parameters.getName()));
            } else if (name.contains(WILDCARD_CHARACTER)) {
                // For example "app%" gives a LIKE match, while "50\%" has only an escaped % and
                // becomes an exact match on "50%".
                if (isWildCardBasedNameSearch(name)) {
                    this.conditions.add(Condition.nameLike(CI_SELECTOR_NAME, name));
                } else {
                    this.conditions.add(Condition.nameIs(CI_SELECTOR_NAME, unescapeWildCard(name)));
                }
            } else {
                this.conditions.add(Condition.nameIs(CI_SELECTOR_NAME, name));
            }
        }
    }

    static String unescapeWildCard(String name) {
        // Only the two-character sequence \% is rewritten; any other backslash stays in the name.
        return name.replace(ESCAPE_CHARACTER + WILDCARD_CHARACTER, WILDCARD_CHARACTER);
    }

    /**
     * Returns true at the first % that is not preceded by the escape char: "%x" and "a\%%" give
     * true, because in the second the last % follows a %, and "a\%b" gives false.
     */
    static boolean isWildCardBasedNameSearch(String name) {
        // find a % at the start or a % that is not preceded by the escape char \

        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == WILDCARD_CHAR) {
                // found a wildcard condition
                if (i == 0) {
                    return true;
                }
                if (name.charAt(i - 1) != ESCAPE_CHAR) {
                    return true;
                }
            }
        }
        return false;
    }

    private void createConditionForDate() {
        // Both bounds are inclusive; a set before date is bound as _before0 and compared with <=,
        // a set after date as _after0 with >=.
        createConditionForDate(parameters.getBefore(), "_before", "<=");
        createConditionForDate(parameters.getAfter(), "_after", ">=");
    }

    private void createConditionForDate(Calendar field, String parameter, String operator) {
        if (field != null) {
            this.conditions.add(Condition.from(CI_SELECTOR_NAME, "$lastModified", parameter, operator, field));
        }
    }

    private void createConditionsForProperties() {
        for (Map.Entry<String, String> entry : parameters.getProperties().entrySet()) {
            createConditionForProperty(entry.getKey(), entry.getValue());
        }
    }

    private void createConditionForProperty(String propertyName, String propertyValue) {
        // The name is written into the query text inside [ ], so a name holding a bracket could
        // break out of that field reference and is rejected.
        if (propertyName == null || propertyName.indexOf(']') >= 0 || propertyName.indexOf('[') >= 0) {
            throw new IllegalArgumentException("Invalid property name: " + propertyName);
        }
        String parameterName = "_property" + (nextPropertyId++) + "_";
        // The value is bound rather than inlined, so it needs no quote escaping.
        this.conditions.add(Condition.match(CI_SELECTOR_NAME, propertyName, parameterName, propertyValue));
    }

    /**
     * One WHERE fragment: a selector, an optional field and parameter prefix, an operator tag and
     * one or more values, each value rendering an alternative joined by OR.
     */
    private static class Condition {
        String selector;
        String field;
        String operator;
        String parameter;
        Object[] values;
        boolean caseInsensitive;

        private static final String NAME_IS_FORMAT = "NAME(%s) = '%s'";
        private static final String NAME_LIKE_FORMAT = "LOWER(NAME(%s)) LIKE '%s'";
        private static final String ISCHILDNODE_FORMAT = "ISCHILDNODE(%s, ['%s'])";
        private static final String ISDESCENDANTNODE_FORMAT = "ISDESCENDANTNODE(%s, ['%s'])";
        private static final String CONTAINS_FORMAT = "contains(%s.[%s], $%s)";
        private static final String CASE_SENSITIVE = "%s.[%s] %s $%s";
        private static final String CASE_INSENSITIVE = "LOWER(%s.[%s]) %s $%s";

        String build() {
            StringBuilder conditionString = new StringBuilder();
            conditionString.append("(");
            for (int i = 0; i < this.values.length; i++) {
                if (i > 0) {
                    conditionString.append(" OR ");
                }
                // The first four tags inline the value as a quoted literal; CONTAINS and the plain
                // operators refer to the bound parameter $prefix plus index instead.
                if (this.operator.equals(NAME_IS_OPERATOR)) {
                    conditionString.append(String.format(NAME_IS_FORMAT, this.selector, escapeSingleQuote(this.values[i])));
                } else if (this.operator.equals(NAME_LIKE_OPERATOR)) {
                    conditionString.append(String.format(NAME_LIKE_FORMAT, this.selector, escapeSingleQuote(this.values[i])));
                } else if (this.operator.equals(ISCHILDNODE_OPERATOR)) {
                    conditionString.append(String.format(ISCHILDNODE_FORMAT, this.selector, escapeSingleQuote(this.values[i])));
                } else if (this.operator.equals(ISDESCENDANTNODE_OPERATOR)) {
                    conditionString.append(String.format(ISDESCENDANTNODE_FORMAT, this.selector, escapeSingleQuote(this.values[i])));
                } else if (this.operator.equals(CONTAINS_OPERATOR)) {
                    conditionString.append(String.format(CONTAINS_FORMAT, this.selector, this.field, this.parameter + i));
                } else {
                    // For example a property "host" with value "web%" renders LOWER(ci.[host])
                    // LIKE $_property1_0, with _property1_0 bound to "web%".
                    conditionString.append(String.format(this.caseInsensitive ? CASE_INSENSITIVE : CASE_SENSITIVE, this.selector, this.field,
                            this.operator, this.parameter + i));
                }
            }
            conditionString.append(")");
            return conditionString.toString();
        }

        private String escapeSingleQuote(Object value) {
            // Doubling each single quote keeps the value inside its quoted literal; the cast means
            // a value that is not a String throws ClassCastException.
            return (((String) value)).replaceAll("'", "''");
        }

        /**
         * A null value throws NullPointerException here. A % anywhere in the value switches to
         * LIKE and compares the lower-cased value against the lower-cased property.
         */
        static Condition match(String selector, String field, String parameter, String value) {
            String operator;
            boolean caseInsensitive;
            if (value.contains(WILDCARD_CHARACTER)) {
                operator = LIKE_OPERATOR;
                caseInsensitive = true;
                value = value.toLowerCase();
            } else {
                operator = EQUALITY_OPERATOR;
                caseInsensitive = false;
            }
            return from(selector, field, parameter, operator, caseInsensitive, value);
        }

        static Condition nameIs(String selector, String value) {
            return from(selector, null, null, NAME_IS_OPERATOR, false, value);
        }

        static Condition nameLike(String selector, String value) {
            // The value is lower-cased to match the LOWER(NAME(...)) side of NAME_LIKE_FORMAT,
            // making the name match case-insensitive.
            return from(selector, null, null, NAME_LIKE_OPERATOR, false, value.toLowerCase());
        }

        static Condition isChildNode(String selector, String value) {
            return from(selector, null, null, ISCHILDNODE_OPERATOR, false, value);
        }

        static Condition isDescendantNode(String selector, String value) {
            return from(selector, null, null, ISDESCENDANTNODE_OPERATOR, false, value);
        }

        static Condition textSearch(String property, String textQuery, String parameterName) {
            // The full-text match always uses the ci selector and a bound parameter, rendered
            // through CONTAINS_FORMAT.
            return from(CI_SELECTOR_NAME, property, parameterName, CONTAINS_OPERATOR, false, textQuery);
        }

        /**
         * The single value is wrapped by varargs into a one-element array, as with the Calendar
         * bounds from createConditionForDate.
         */
        static Condition from(String selector, String field, String parameter, String operator, Object value) {
            return from(selector, field, parameter, operator, false, value);
        }

        static Condition from(String selector, String field, String parameter, String operator, boolean caseInsensitive, Object... values) {
            Condition t = new Condition();
            t.selector = selector;
            t.field = field;
            t.parameter = parameter;
            t.operator = operator;
            t.caseInsensitive = caseInsensitive;
            t.values = values;
            return t;
        }
    }

    /**
     * Used only at trace level, for the built query string and each parameter binding.
     */
    private static final Logger logger = LoggerFactory.getLogger(SearchQueryBuilder.class);
}
