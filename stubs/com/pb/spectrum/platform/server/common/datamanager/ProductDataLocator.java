// Stand-in for the host's product-data locator: finds the .spd zips under a folder.
package com.pb.spectrum.platform.server.common.datamanager;

import java.io.IOException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class ProductDataLocator {
    public Collection<ProductDataZip> findProductDataZips(File directory) throws ProductDataException {
        List<ProductDataZip> zips = new ArrayList<>();
        if (!directory.isDirectory()) {
            return zips;
        }
        try (Stream<Path> files = Files.walk(directory.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".spd"))::iterator) {
                zips.add(new ProductDataZip(file.toFile()));
            }
        } catch (IOException e) {
            throw new ProductDataException(e);
        }
        return zips;
    }
}
