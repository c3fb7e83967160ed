// Stand-in for the old vCard parser library (no registry serves it): hands the parsing to ez-vcard's reader (vinnie).
package com.google.vcard.syncml.pim.vcard;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataAdapter;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectReader;
import com.google.vcard.syncml.pim.PropertyNode;
import com.google.vcard.syncml.pim.VDataBuilder;
import com.google.vcard.syncml.pim.VNode;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the text to vinnie's VObjectReader. The adapter counts component depth, so only properties
 * standing directly in a top-level VCARD are kept and nested components are passed over. The last
 * VERSION read decides the value handling: N, ADR and ORG are split into parts, other values are
 * unescaped except under 2.1, where they stay as written.
 */
public class VCardParser {

    /**
     * Parses vCard 2.1/3.0 text (folded lines, quoted-printable and escapes handled by the reader) into
     * builder.vNodeList, one node per top-level VCARD. Throws VCardException when the text holds no vCard.
     */
    public boolean parse(String data, String charset, VDataBuilder builder) throws IOException, VCardException {
        final List<VNode> nodes = new ArrayList<VNode>();
        final String[] version = {"2.1"};
        VObjectReader reader = new VObjectReader(new StringReader(data), SyntaxRules.vcard());
        if (charset != null) {
            reader.setDefaultQuotedPrintableCharset(Charset.forName(charset));
        }
        try {
            reader.parse(new VObjectDataAdapter() {
                VNode current;
                int depth;

                @Override
                public void onComponentBegin(String name, Context context) {
                    depth++;
                    if (depth == 1 && "VCARD".equalsIgnoreCase(name)) {
                        current = new VNode();
                    }
                }

                @Override
                public void onComponentEnd(String name, Context context) {
                    if (depth == 1 && current != null) {
                        nodes.add(current);
                        current = null;
                    }
                    depth--;
                }

                @Override
                public void onVersion(String value, Context context) {
                    version[0] = value;
                }

                @Override
                public void onProperty(VObjectProperty property, Context context) {
                    if (current == null || depth != 1) {
                        return;
                    }
                    current.propList.add(toNode(property, version[0]));
                }
            });
        } finally {
            reader.close();
        }
        if (nodes.isEmpty()) {
            throw new VCardException("Expected BEGIN:VCARD, found none");
        }
        builder.vNodeList.addAll(nodes);
        return true;
    }

    private static PropertyNode toNode(VObjectProperty property, String version) {
        PropertyNode node = new PropertyNode();
        node.propName = property.getName();
        String value = property.getValue() == null ? "" : property.getValue();
        String name = node.propName.toUpperCase();
        if (name.equals("N") || name.equals("ADR") || name.equals("ORG")) {
            node.propValue_vector.addAll(VObjectPropertyValues.parseSemiStructured(value));
        } else {
            node.propValue_vector.add("2.1".equals(version) ? value : VObjectPropertyValues.unescape(value));
        }
        node.propValue = String.join(";", node.propValue_vector);
        for (Map.Entry<String, List<String>> param : property.getParameters()) {
            if (param.getKey() == null || "TYPE".equalsIgnoreCase(param.getKey())) {
                node.paramMap_TYPE.addAll(param.getValue());
            }
        }
        return node;
    }
}
