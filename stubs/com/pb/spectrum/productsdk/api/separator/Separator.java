// Stand-in for the product SDK's separator: a field separator (type 1), record separator (2) or text
// qualifier (4), named and given as hex text. It is keyed by type and name.
package com.pb.spectrum.productsdk.api.separator;

import java.io.Serializable;

public class Separator implements Serializable {
    private int type;
    private String name;
    private String value;
    private boolean readOnly;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getKey() {
        return type + ":" + name;
    }
}
