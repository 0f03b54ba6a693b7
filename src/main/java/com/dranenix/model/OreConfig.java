/*
 * Accumulates ore definitions, vein replacement rules, source labels and issue messages, and folds
 * other configs into itself through merge. Merge appends the other config's lists, records its
 * label, and rewrites each of its issues into one uniform line of the form [OreGenLibrary]
 * SEVERITY: (source) message. Getters return the live internal collections, so callers can add to
 * them directly.
 */
package com.dranenix.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OreConfig
{
    private final List<OreDefinition> ores = new ArrayList<>();
    /**
     * Vein-triggered replacement rules.
     *
     * <p>These are not "ore definitions" in the classic sense; they are rules that operate only
     * after a host ore vein is successfully generated.
     */
    private final List<VeinReplaceRule> veinReplaces = new ArrayList<>();
    /**
     * A set, so merging several configs under the same label records it only once; labels are
     * stored as given, not trimmed.
     */
    private final Set<String> sourceFiles = new HashSet<>();

    /**
     * Collected parse/compile issues (warnings/errors) from configs.
     */
    private final List<String> issues = new ArrayList<>();

    public List<OreDefinition> getOres() { return ores; }

    public List<VeinReplaceRule> getVeinReplaces() { return veinReplaces; }

    public Set<String> getSourceFiles() { return sourceFiles; }

    /** Returns the collected parse issues for this merged config set. */
    public List<String> getIssues() { return issues; }

    /** Adds a parse issue to this merged config set. */
    public void addIssue(String issue) {
        // Null and blank issues are dropped; direct additions are stored trimmed but without the
        // prefix that merge adds.
        if (issue == null || issue.isBlank()) return;
        issues.add(issue.trim());
    }

    public void merge(OreConfig other, String sourceLabel)
    {
        if (other == null) return;

        // ArrayList.addAll appends references, so the same OreDefinition and VeinReplaceRule
        // objects end up shared by both configs.
        ores.addAll(other.ores);
        veinReplaces.addAll(other.veinReplaces);
        if (sourceLabel != null) sourceFiles.add(sourceLabel);

        // Merge issues, ensuring source attribution
        if (other.issues != null && !other.issues.isEmpty()) {
            // A blank but non-null label is still added to sourceFiles above, while issue lines
            // fall back to the placeholder source text.
            String src = (sourceLabel == null || sourceLabel.isBlank()) ? "(unknown source)" : sourceLabel;

            for (String raw : other.issues) {
                if (raw == null || raw.isBlank()) continue;
                String line = raw.trim();

                // If another component already emitted a fully-prefixed line, keep it as-is.
                if (line.startsWith("[OreGenLibrary]")) {
                    issues.add(line);
                    continue;
                }

                String sev = "WARN";
                String msg = line;

                // idx > 0 requires a non-empty head, so a line that starts with a colon is kept
                // whole as a WARN message. Only the heads error, warn, warning and info, in any
                // case, are stripped; any other head stays in the message.
                int idx = line.indexOf(':');
                if (idx > 0) {
                    String head = line.substring(0, idx).trim();
                    if (head.equalsIgnoreCase("error")) {
                        sev = "ERROR";
                        msg = line.substring(idx + 1).trim();
                    } else if (head.equalsIgnoreCase("warn") || head.equalsIgnoreCase("warning")) {
                        sev = "WARN";
                        msg = line.substring(idx + 1).trim();
                    } else if (head.equalsIgnoreCase("info")) {
                        sev = "INFO";
                        msg = line.substring(idx + 1).trim();
                    }
                }

                // Example: raw "Error: bad vein" with label packA.cfg becomes [OreGenLibrary]
                // ERROR: (packA.cfg) bad vein, while "size: 12" becomes [OreGenLibrary] WARN:
                // (packA.cfg) size: 12.
                issues.add("[OreGenLibrary] " + sev + ": (" + src + ") " + msg);
            }
        }
    }
}
