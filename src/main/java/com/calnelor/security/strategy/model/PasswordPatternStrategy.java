/*
 * Chooses the password format rule by its display text, which also serves as the key into a shared
 * static map from text to a rank and a compiled regex. Six built-in rules load at class
 * initialisation, and findPattern resolves a text to its regex, caching any custom text it
 * compiles. minLength reads the minimum length from the regex's last brace quantifier, and
 * compareTo orders strategies by rank.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
public class PasswordPatternStrategy implements Strategy, Comparable<PasswordPatternStrategy> {

    /**
     * Shared by all instances and threads. The integer in each pair is the rank that compareTo
     * sorts on, and 1 is the first built-in rule.
     */
    public static final Map<String, Pair<Integer, Pattern>> PATTERN_MAP = new ConcurrentHashMap<>();

    @ApiModelProperty(value = "最近使用过的密码保存条数", example = "密码格式为8到16位，英文+数字组合")
    private String pattern = "密码格式为8到16位，英文+数字组合";

    static {
        // Ranks 1 and 2 require at least one digit and one ASCII letter within 8–16 or 12–16
        // non-whitespace characters.
        PATTERN_MAP.put("密码格式为8到16位，英文+数字组合", Pair.of(1, Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z])\\S{8,16}$")));
        PATTERN_MAP.put("密码格式为12到16位，英文+数字组合", Pair.of(2, Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z])\\S{12,16}$")));

        // The negative lookaheads reject text made only of digits and symbols, only of letters and
        // symbols, or only of letters and digits. A letter, a digit and a symbol (an underscore or
        // a non-word character) must therefore all appear.
        PATTERN_MAP.put("密码格式为8到16位，英文+数字+符号组合", Pair.of(3, Pattern.compile("^(?![\\d_\\W]+$)(?![a-zA-Z_\\W]+$)(?![\\da-zA-Z]+$)(?!\\d+$)(?![a-zA-Z]+$)(?![_\\W]+$)\\S{8,16}$")));
        PATTERN_MAP.put("密码格式为12到16位，英文+数字+符号组合", Pair.of(4, Pattern.compile("^(?![\\d_\\W]+$)(?![a-zA-Z_\\W]+$)(?![\\da-zA-Z]+$)(?!\\d+$)(?![a-zA-Z]+$)(?![_\\W]+$)\\S{12,16}$")));

        // The positive lookaheads require an uppercase letter, a lowercase letter, a digit and a
        // symbol.
        PATTERN_MAP.put("密码格式为8到16位，大小写字母+数字+符号组合", Pair.of(5, Pattern.compile("^(?=.*[A-Z])(?=.*[a-z])(?=.*\\d)(?=.*[\\W_])(?![\\d_\\W]+$)(?![\\da-zA-Z]+$)(?![a-zA-Z_\\W]+$)(?![\\da-z_\\W]+$)(?![\\dA-Z_\\W]+$)\\S{8,16}$")));
        PATTERN_MAP.put("密码格式为12到16位，大小写字母+数字+符号组合", Pair.of(6, Pattern.compile("^(?=.*[A-Z])(?=.*[a-z])(?=.*\\d)(?=.*[\\W_])(?![\\d_\\W]+$)(?![\\da-zA-Z]+$)(?![a-zA-Z_\\W]+$)(?![\\da-z_\\W]+$)(?![\\dA-Z_\\W]+$)\\S{12,16}$")));
    }

    @Override
    public String getName() {
        return PasswordPatternStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "密码格式安全策略";
    }

    /**
     * A value not in the map is compiled as a regex and cached under its own text, ranked after
     * every entry already in the map. An invalid regex throws IllegalArgumentException and nothing is
     * cached.
     */
    public static Pattern findPattern(String patternValue) {
        Pair<Integer, Pattern> pair = PATTERN_MAP.get(patternValue);

        Pattern pattern;
        if (pair == null) {
            try {
                pattern = Pattern.compile(patternValue);
                pair = Pair.of(PATTERN_MAP.size() + 1, pattern);
                PATTERN_MAP.put(patternValue, pair);
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("非法的正则表达式");
            }
        } else {
            pattern = pair.getValue();
        }

        return pattern;
    }

    public String getMessage() {
        return "密码格式不正确，" + this.pattern + "，请重新输入。";
    }

    @JsonIgnore
    public int minLength() {
        // May throw IllegalArgumentException for an invalid custom regex, and caches a valid one
        // as a side effect.
        Pattern pattern = findPattern(this.pattern);

        if (pattern == null) {
            return 0;
        }

        String patternValue = pattern.pattern();

        // {8,16}
        String lastMinLengthValue = StringUtils.substringAfterLast(patternValue, "{");
        // For a built-in rule the text after the last brace is "8,16}$", which the cut at the
        // comma reduces to "8".
        lastMinLengthValue = StringUtils.substringBefore(lastMinLengthValue, ",");

        int lastMinLength;
        try {
            // Falls back to 0 when no plain number comes before a comma. For example, a custom
            // regex ending in "{3}" leaves "3}$", which fails to parse.
            lastMinLength = Integer.parseInt(lastMinLengthValue);
        } catch (NumberFormatException e) {
            lastMinLength = 0;
        }

        return lastMinLength;
    }

    @Override
    public int compareTo(@NotNull PasswordPatternStrategy strategy) {
        Pair<Integer, Pattern> thisPair = PATTERN_MAP.get(this.pattern);
        // A pattern text not yet in the map ranks Integer.MAX_VALUE and sorts after every mapped
        // rule; two such texts compare as equal.
        int thisIndex = thisPair != null ? thisPair.getKey() : Integer.MAX_VALUE;

        Pair<Integer, Pattern> thatPair = PATTERN_MAP.get(strategy.pattern);
        int thatIndex = thatPair != null ? thatPair.getKey() : Integer.MAX_VALUE;

        return Integer.compare(thisIndex, thatIndex);
    }

}
