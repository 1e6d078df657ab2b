/*
 * Holds one hardware parameter as an immutable name and value, optionally tagged with a comparison
 * rule. The nested Builder collects the fields and passes itself to the private constructor, which
 * copies them. Equality and hashing use only name and value, so two resources that differ only in
 * rule count as the same, for example in a HashSet. getPart splits the value on runs of
 * whitespace.
 */
package com._1c.license.activator.hard;

import com._1c.license.activator.internal.hard.CompResourceRules;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * Один считанный параметр компьютера.
 */
public final class CompResource {

    /**
     * билдер.
     */
    public static class Builder {
        private String name;
        private String value;
        private CompResourceRules cmpRule;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder cmpRule(CompResourceRules cmpRule) {
            this.cmpRule = cmpRule;
            return this;
        }

        /**
         * The constructor copies the builder's fields at this moment, so later setter calls on the
         * same Builder do not change a resource already built; fields never set stay null.
         */
        public CompResource build() {
            return new CompResource(this);
        }
    }

    private final String name;
    private final String value;
    private final CompResourceRules cmpRule;

    private CompResource(Builder builder) {
        name = builder.name;
        value = builder.value;
        cmpRule = builder.cmpRule;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public CompResourceRules getCmpRule() {
        return cmpRule;
    }

    /**
     * Часть значения.
     *
     * @param index номер части значения, разделённого пробелами.
     * @return часть или пустая строка, если её нет.
     */
    public String getPart(int index) {
        // A null value becomes empty and the ends are trimmed before splitting on whitespace runs,
        // so "Intel  Core i5" gives [Intel, Core, i5] despite the double space; an empty value
        // gives one empty part.
        String[] parts = Strings.nullToEmpty(value).trim().split("\\s+");
        // Indexes at or past the part count give ""; a negative index throws
        // ArrayIndexOutOfBoundsException.
        return index < parts.length ? parts[index] : "";
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        CompResource other = (CompResource) obj;
        // cmpRule takes no part here or in hashCode, so a copy tagged with a rule equals the
        // untagged resource with the same name and value.
        return Objects.equals(name, other.name) && Objects.equals(value, other.value);
    }
}
