/*
 * Stand-in for the update server behind Updater.BASE, which cannot be had here. It serves the files
 * of a local folder for URLs under Updater.BASE and fails, as the network would, for any other URL
 * or a missing file.
 */
package io.github.valvavo.directionassistant;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

final class LocalUpdateServer implements Updater.Net {
    private final Path folder;

    LocalUpdateServer(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    @Override
    public byte[] get(String url) throws IOException {
        if (!url.startsWith(Updater.BASE)) throw new UnknownHostException(url);
        Path file = folder.resolve(url.substring(Updater.BASE.length())).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            throw new FileNotFoundException(url);
        }
        return Files.readAllBytes(file);
    }
}
