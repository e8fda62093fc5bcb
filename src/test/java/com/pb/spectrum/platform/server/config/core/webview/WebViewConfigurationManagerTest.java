/*
 * Checks the web view catalogue built from stages and web resources. It covers service stages
 * grouped by product group with derived label keys, a fallback group for blank or missing group
 * names, and resources registered and read back by address. It also checks the control chosen for
 * each option on a service form. The group() helper finds a product group view by exact name, or
 * returns null when none matches.
 */
package com.pb.spectrum.platform.server.config.core.webview;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.stage;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.OptionView;
import com.pb.spectrum.platform.server.config.api.webview.ProductGroupView;
import com.pb.spectrum.platform.server.config.api.webview.ServiceView;
import com.pb.spectrum.platform.server.config.api.webview.ServiceViewRegistration;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class WebViewConfigurationManagerTest {
    private final WebViewConfigurationManager views = ServerContext.bean("webViewConfigurationManager", WebViewConfigurationManager.class);
    private final StageConfigurationManager stages = ServerContext.bean("stageConfigurationManager", StageConfigurationManager.class);

    private ProductGroupView group(String name) {
        return views.getProductViews().stream().filter(g -> name.equals(g.getProductName())).findFirst().orElse(null);
    }

    @Test
    void serviceStagesAreListedUnderTheirProductGroupWithLabelKeysUntilUnregistered() {
        String group = unique("My Group");
        StageMetadata stage = stage(unique("Geo Coder"), List.of("in"), List.of("out"), null);
        stage.setService(true);
        stage.setProductGroup(group);
        stages.registerStage(stage, false);

        // Label keys lowercase the name and drop spaces: a group named "My Group" would give
        // pb.products.mygroup.label. The service key appends the stage name reduced the same way.
        String key = group.toLowerCase().replace(" ", "");
        assertEquals("pb.products." + key + ".label", group(group).getLabel());
        ServiceView view = group(group).getServiceView(stage.getName());
        assertEquals("pb.products." + key + "." + stage.getName().toLowerCase().replace(" ", "") + ".label", view.getLabel());

        // Registering the same stage name under a second group must not list it twice: afterwards
        // exactly one group holds its service view.
        views.registerService(unique("Second"), stage.getName());
        assertEquals(1, views.getProductViews().stream().filter(g -> g.getServiceView(stage.getName()) != null).count());

        // After the stage is unregistered its service view is gone, but the group itself is still
        // found, because otherwise the next line would fail on null.
        stages.unregisterStage(stage, true);
        assertNull(group(group).getServiceView(stage.getName()));
    }

    @Test
    void aBlankOrMissingGroupFilesUnderOtherServices() {
        String blank = unique("Blank");
        String missing = unique("Missing");
        // A space-only group and a null group both land in "Other Services", whose key part is
        // otherservices.
        views.registerService(" ", blank);
        views.registerService(null, missing);
        assertTrue(group("Other Services").getServiceView(blank) != null && group("Other Services").getServiceView(missing) != null);
        assertEquals("pb.products.otherservices.label", group("Other Services").getLabel());

        // A resource with a null group must add neither a second "Other Services" entry nor a
        // group with a null name.
        CarViewResource resource = new CarViewResource(unique("Product"), null, "localhost", "/js/app.js", "let a;");
        views.registerCarViewResources(Set.of(resource));
        assertEquals(1, views.getProductViews().stream().filter(g -> "Other Services".equals(g.getProductName())).count());
        assertTrue(views.getProductViews().stream().allMatch(g -> g.getProductName() != null));
        views.unregisterService(blank);
        views.unregisterService(missing);
    }

    @Test
    void carViewResourcesAreReadBackByTheirAddressAndTheirGroupGetsATranslationAddress() {
        String group = unique("Group");
        CarViewResource resource = new CarViewResource("TestCar", group, "localhost", "/js/app.js", "let a;");
        views.registerCarViewResources(Set.of(resource));
        // A resource is read back through the URL from toUrl(). Its group's translation URL is
        // built from services/rest/webview/resources, then the host, then the group, then the
        // product name. An unknown address reads back as null.
        assertEquals("let a;", views.readResource(resource.toUrl()).getContents());
        assertEquals(List.of("services/rest/webview/resources/localhost/" + group + "/TestCar"), group(group).getTranslationUrls());
        assertNull(views.readResource(unique("nothing")));
    }

    @Test
    void theServiceViewChoosesEachOptionsControlAndAnUnknownServiceIsNotFound() throws Exception {
        StageMetadata stage = stage(unique("Form"), List.of("in"), List.of("out"), null);
        List<Option> options = stage.getStageInterface().getOptions();
        // The expected controls are: no type gives text, databaseresource gives list, seven legal
        // values give dropdown, and one value gives text. The values y and N give checkbox, while
        // other pairs and triples give radio. Multiselect gives multiselect, double gives decimal,
        // int gives integer, a string with a max value gives integer, and a plain string gives
        // text.
        options.add(option("untyped", null, null));
        options.add(option("resource", "databaseresource", null, "a", "b"));
        options.add(option("many", "string", null, "1", "2", "3", "4", "5", "6", "7"));
        options.add(option("one", "string", null, "x"));
        options.add(option("flag", "string", null, "y", "N"));
        options.add(option("pair", "string", null, "A", "B"));
        options.add(option("three", "string", null, "A", "B", "C"));
        Option multi = option("multi", "string", null, "A", "B");
        multi.setMultiselect(true);
        options.add(multi);
        options.add(option("ratio", "double", "1.5"));
        options.add(option("count", "int", "3"));
        Option bounded = option("bounded", "string", "abc");
        bounded.setMaxValue("10");
        options.add(bounded);
        options.add(option("word", "string", "abc"));
        stages.registerStage(stage, false);

        ServiceViewRegistration view = views.getServiceView(stage.getName());
        // The options are read from the null category, group, section and column, so the test
        // expects all of them in that one column.
        Map<String, String> types = view.getCategory(null).getGroup(null).getSection(null).getColumn(null).getOptions().stream()
                .collect(Collectors.toMap(o -> o.option().getName(), OptionView::type));
        assertEquals(Map.ofEntries(Map.entry("untyped", "text"), Map.entry("resource", "list"), Map.entry("many", "dropdown"),
                Map.entry("one", "text"), Map.entry("flag", "checkbox"), Map.entry("pair", "radio"), Map.entry("three", "radio"),
                Map.entry("multi", "multiselect"), Map.entry("ratio", "decimal"), Map.entry("count", "integer"),
                Map.entry("bounded", "integer"), Map.entry("word", "text")), types);

        stages.unregisterStage(stage, true);
        // Once the stage is unregistered, the lookup throws rather than returning null.
        assertThrows(ServiceNotFoundConfigurationException.class, () -> views.getServiceView(stage.getName()));
    }

    /**
     * Each legal value uses the same string for all three LegalValue constructor arguments.
     */
    private static Option option(String name, String type, String defaultValue, String... legalValues) {
        Option option = new Option(name);
        option.setType(type);
        option.setDefaultValue(defaultValue);
        for (String value : legalValues) {
            option.getLegalValues().add(new LegalValue(value, value, value));
        }
        return option;
    }
}
