/*
 * Builds immutable completion entries, each holding a label, a numeric kind, a target range,
 * optional texts and an optional command with arguments. Callers chain the setters of a Builder
 * from builder() and then call build(); the constructor then fills two defaults. When no insert
 * text is set, the choice is used instead. When no insert-text format is set, it becomes 1.
 * Calling index gives an entry a sort text, and of() is a short form for the three most common
 * fields.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.util.ArrayList;
import java.util.List;

public class APEXLangCompletionItem {
        
        private final String choice;
        private final int type;
        private final APEXLangRange range;
        private final String detail;
        private final String documentation;
        private final String insertText;
        private final int insertTextFormat;
        private final String sortText;
        private final String commandTitle;
        private final String commandId;
        private final List<Object> commandArgs;

        /**
         * Reads every field straight from the builder. Any builder field left unset stays null
         * here, except type, which stays 0.
         */
        public APEXLangCompletionItem(Builder builder) {
            super();
            this.choice = builder.choice;
            this.type = builder.type;
            this.range = builder.range;
            this.detail = builder.detail;
            this.documentation = builder.documentation;
            // An unset insert text falls back to the label, so inserting "select" with no
            // insertText set inserts "select".
            this.insertText = builder.insertText != null ? builder.insertText : builder.choice;
            // The builder holds the format as an Integer so that "not set" (null) can be told
            // apart from a real value; only null maps to 1.
            this.insertTextFormat = builder.insertTextFormat != null ? builder.insertTextFormat.intValue() : 1;
            this.sortText = builder.sortText;
            this.commandTitle = builder.commandTitle;
            this.commandId = builder.commandId;
            // The item keeps the builder's own list, not a copy. Arguments added later through the
            // same builder also show up in items already built from it.
            this.commandArgs = builder.commandArgs;
        }
        
        public static Builder builder() {
            return new Builder();
        }
        
        /**
         * Leaves detail, documentation, sort text and command unset, so insertText becomes choice
         * and insertTextFormat becomes 1.
         */
        public static APEXLangCompletionItem of(String choice, int type, APEXLangRange range) {
            return builder().choice(choice).type(type).range(range).build();
        }
        
        /**
         * Zero-pads to at least three digits, so 7 gives "007" and 42 gives "042". Comparing these
         * strings as text keeps numeric order for indexes 0 to 999.
         */
        private static String sortTextFromIndex(int index) {
            return String.format("%03d", index);
        }
        
        public String choice() {
            return choice;
        }
        
        public int type() {
            return type;
        }
        
        public APEXLangRange range() {
            return range;
        }
        
        public String detail() {
            return detail;
        }
        
        public String documentation() {
            return documentation;
        }
        
        public String insertText() {
            return insertText;
        }
        
        public int insertTextFormat() {
            return insertTextFormat;
        }
        
        public String sortText() {
            return sortText;
        }
        
        public String commandTitle() {
            return commandTitle;
        }
        
        public String commandId() {
            return commandId;
        }
        
        public List<Object> commandArgs() {
            return commandArgs;
        }
        
        public static final class Builder {
            
            private String choice;
            private int type;
            private APEXLangRange range;
            private String detail;
            private String documentation;
            private String insertText;
            private Integer insertTextFormat;
            private String sortText;
            private String commandTitle;
            private String commandId;
            /**
             * Created empty in the private constructor and only ever appended to, so the built
             * item never sees a null argument list.
             */
            private final List<Object> commandArgs;

            private Builder() {
                commandArgs = new ArrayList<>();
            }
            
            public Builder choice(String choice) {
                this.choice = choice;
                return this;
            }
            
            public Builder type(int type) {
                this.type = type;
                return this;
            }
            
            public Builder range(APEXLangRange range) {
                this.range = range;
                return this;
            }
            
            public Builder detail(String detail) {
                this.detail = detail;
                return this;
            }
            
            public Builder documentation(String documentation) {
                this.documentation = documentation;
                return this;
            }
            
            public Builder insertText(String insertText) {
                this.insertText = insertText;
                return this;
            }
            
            public Builder insertTextFormat(Integer insertTextFormat) {
                this.insertTextFormat = insertTextFormat;
                return this;
            }
            
            /**
             * Writes the same sortText field as sortText(String). For example, index(3) followed
             * by sortText("b") leaves "b".
             */
            public Builder index(int index) {
                return this.sortText(APEXLangCompletionItem.sortTextFromIndex(index));
            }
            
            /**
             * Sets the sort text directly. Shares its value with index, so the last call wins.
             */
            public Builder sortText(String sortText) {
                this.sortText = sortText;
                return this;
            }
            
            public Builder commandTitle(String commandTitle) {
                this.commandTitle = commandTitle;
                return this;
            }
            
            public Builder commandId(String commandId) {
                this.commandId = commandId;
                return this;
            }
            
            /**
             * Appends one argument per call, keeping call order; a null argument is added as a
             * null element.
             */
            public Builder addCommandArgs(Object commandArgs) {
                this.commandArgs.add(commandArgs);
                return this;
            }
            
            public APEXLangCompletionItem build() {
                return new APEXLangCompletionItem(this);
            }
        }
    }
