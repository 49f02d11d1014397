/*
 * Validation works by reflection. initialize scans the activity's declared fields and turns each
 * recognised annotation into a Rule paired with its order. It keeps the fields whose value is a
 * TextView. getErrorViews then runs each view's rules, sets or clears the view's error, and ranks
 * the failing views. Excluded views are skipped only when the check runs, so they can be added
 * before or after initialize. Messages come from string resources, and an annotation that leaves
 * its message id at 0 falls back to R.string.error.
 */
package com.veltania.core.validation;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.veltania.core.R;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks the text views held by an activity's fields against the rules annotated on them
 * (@Required, @Email, @TextRule, @NumberRule, @Regex). A field's rules run in their order, and the
 * first one that fails sets its message as the view's error.
 */
public class Validator {
    private final Activity activity;
    /**
     * A View does not override equals, so this set matches views by identity.
     */
    private final Set<View> excludedViews = new HashSet<>();
    /**
     * Keeps the order in which getDeclaredFields returned the fields, and that order decides
     * between views that fail with the same rule order.
     */
    private final Map<TextView, List<OrderedRule>> viewRules = new LinkedHashMap<>();

    /**
     * Pairs a rule with the order from its annotation. The order both sorts a field's rules and
     * ranks the failing views.
     */
    private static final class OrderedRule {
        final int order;
        final Rule rule;

        OrderedRule(int order, Rule rule) {
            this.order = order;
            this.rule = rule;
        }
    }

    public Validator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Views added here are not checked.
     */
    public void addExcludedView(View view) {
        excludedViews.add(view);
    }

    /**
     * Reads the rules of the activity's fields. Call it once the fields hold their views.
     */
    public void initialize() {
        // Clearing first lets initialize run again after the fields are reassigned, without
        // duplicating views.
        viewRules.clear();
        // getDeclaredFields covers only the activity's own class, not fields inherited from
        // superclasses.
        for (Field field : activity.getClass().getDeclaredFields()) {
            List<OrderedRule> rules = new ArrayList<>();
            for (Annotation annotation : field.getAnnotations()) {
                OrderedRule rule = toRule(annotation);
                if (rule != null) {
                    rules.add(rule);
                }
            }
            // Fields with no recognised annotation are never read.
            if (rules.isEmpty()) {
                continue;
            }
            Object value;
            try {
                // setAccessible lets private fields be read; an access failure becomes an
                // unchecked IllegalStateException.
                field.setAccessible(true);
                value = field.get(activity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // A null field, or a value that is not a TextView, is dropped together with its rules.
            if (value instanceof TextView) {
                // The sort is stable, so rules with equal orders keep the order getAnnotations
                // gave them.
                Collections.sort(rules, (a, b) -> Integer.compare(a.order, b.order));
                viewRules.put((TextView) value, rules);
            }
        }
    }

    /**
     * Checks every view now: a failing view gets the message of its first failing rule as its
     * error, a passing view has its error cleared. Returns the failing views ordered by the order
     * of the rule that failed, or null when all pass.
     */
    public List<View> getErrorViews() {
        List<View> errorViews = new ArrayList<>();
        List<Integer> errorOrders = new ArrayList<>();
        for (Map.Entry<TextView, List<OrderedRule>> entry : viewRules.entrySet()) {
            TextView view = entry.getKey();
            if (excludedViews.contains(view)) {
                continue;
            }
            OrderedRule failed = null;
            // Rules after the first failing one are not run for that view.
            for (OrderedRule rule : entry.getValue()) {
                if (!rule.rule.isValid(view)) {
                    failed = rule;
                    break;
                }
            }
            if (failed == null) {
                view.setError(null);
                continue;
            }
            view.setError(failed.rule.getErrorMessage());
            int index = 0;
            // The new view goes after every entry whose order is less than or equal to its own, so
            // ties keep map order. With orders [1, 3] so far, a new failure at order 1 lands at
            // index 1, giving [1, 1, 3].
            while (index < errorOrders.size() && errorOrders.get(index) <= failed.order) {
                index++;
            }
            errorViews.add(index, view);
            errorOrders.add(index, failed.order);
        }
        return errorViews.isEmpty() ? null : errorViews;
    }

    private String message(int messageResourceId) {
        // Called while toRule builds each rule, so the message text is fixed when initialize runs.
        return activity.getString(messageResourceId != 0 ? messageResourceId : R.string.error);
    }

    private static String text(TextView view, boolean trim) {
        // Null text is read as an empty string.
        String text = view.getText() != null ? view.getText().toString() : "";
        return trim ? text.trim() : text;
    }

    private OrderedRule toRule(Annotation annotation) {
        if (annotation instanceof Required) {
            final Required required = (Required) annotation;
            return new OrderedRule(required.order(), new Rule(message(required.messageResourceId())) {
                @Override
                public boolean isValid(TextView view) {
                    // With trim set, text made only of spaces counts as empty.
                    return !TextUtils.isEmpty(text(view, required.trim()));
                }
            });
        }
        if (annotation instanceof Email) {
            Email email = (Email) annotation;
            // An empty field passes: @Required says whether the address must be given.
            return new OrderedRule(email.order(), new Rule(message(email.messageResourceId())) {
                @Override
                public boolean isValid(TextView view) {
                    // The text is always trimmed here, whatever the annotation says, so
                    // surrounding spaces don't fail the pattern.
                    String text = text(view, true);
                    return text.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(text).matches();
                }
            });
        }
        if (annotation instanceof TextRule) {
            final TextRule textRule = (TextRule) annotation;
            return new OrderedRule(textRule.order(), new Rule(message(textRule.messageResourceId())) {
                @Override
                public boolean isValid(TextView view) {
                    int length = text(view, textRule.trim()).length();
                    // Both bounds are inclusive: minLength 2 and maxLength 5 accept 2 to 5
                    // characters.
                    return length >= textRule.minLength() && length <= textRule.maxLength();
                }
            });
        }
        if (annotation instanceof Regex) {
            final Regex regex = (Regex) annotation;
            // The pattern is compiled once, when the rule is built, and a set resource id wins
            // over the inline pattern.
            final Pattern pattern = Pattern.compile(regex.patternResId() != 0
                    ? activity.getString(regex.patternResId()) : regex.pattern());
            return new OrderedRule(regex.order(), new Rule(message(regex.messageResourceId())) {
                @Override
                public boolean isValid(TextView view) {
                    // matches() needs the whole text to match: the pattern [0-9]+ rejects "12a".
                    // Empty text passes only if the pattern matches an empty string.
                    return pattern.matcher(text(view, regex.trim())).matches();
                }
            });
        }
        if (annotation instanceof NumberRule) {
            final NumberRule numberRule = (NumberRule) annotation;
            return new OrderedRule(numberRule.order(), new Rule(message(numberRule.messageResourceId())) {
                @Override
                public boolean isValid(TextView view) {
                    // The text is always trimmed before parsing.
                    return isValidNumber(numberRule, text(view, true));
                }
            });
        }
        return null;
    }

    /**
     * gt, lt and eq apply only when set: their defaults (Double.MAX_VALUE, Double.MIN_VALUE,
     * Double.MAX_VALUE) mean no limit.
     */
    private static boolean isValidNumber(NumberRule rule, String text) {
        double value;
        try {
            // Parsing with the declared type rejects text that type cannot hold: "2.5" fails
            // INTEGER, and "3000000000" fails INTEGER but passes LONG.
            switch (rule.type()) {
                case INTEGER:
                    value = Integer.parseInt(text);
                    break;
                case LONG:
                    value = Long.parseLong(text);
                    break;
                case FLOAT:
                    value = Float.parseFloat(text);
                    break;
                default:
                    value = Double.parseDouble(text);
                    break;
            }
        } catch (NumberFormatException e) {
            // Empty or unparseable text fails this rule even when the field has no @Required.
            return false;
        }
        // The bounds are strict: with gt 0, a value of 0 fails and 0.1 passes. The negated
        // comparison also fails NaN, which parseDouble accepts from the text "NaN".
        if (rule.gt() != Double.MAX_VALUE && !(value > rule.gt())) {
            return false;
        }
        // Double.MIN_VALUE is the smallest positive double, and here it serves only as the unset
        // marker.
        if (rule.lt() != Double.MIN_VALUE && !(value < rule.lt())) {
            return false;
        }
        // Equality is exact on the widened double: with type DOUBLE, eq 5 accepts "5.0" but not
        // "5.01".
        return rule.eq() == Double.MAX_VALUE || value == rule.eq();
    }
}
