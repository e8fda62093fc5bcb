// Stand-in for the host's data schema: the tables a report or stage can read, from a CAR's tables.xml
// (its <table name="..."/> elements) or a list; a stage takes the named part of its CAR's schema.
package com.pb.spectrum.platform.server.common.deploy.car.stage;

import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.stage.metadata.ValueObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataSchema extends ValueObject {
    private final List<String> tables;
    private String name;

    public DataSchema(Collection<String> tables) {
        this.tables = new ArrayList<>(tables);
    }

    public DataSchema(InputStream tablesXml) throws IOException {
        this(new ArrayList<>());
        try {
            NodeList nodes = XMLUtil.createDocument(tablesXml).getElementsByTagName("table");
            for (int i = 0; i < nodes.getLength(); i++) {
                tables.add(((Element) nodes.item(i)).getAttribute("name"));
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    public DataSchema newInstance(List<String> names) {
        return new DataSchema(tables.stream().filter(names::contains).toList());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getTables() {
        return tables;
    }
}
