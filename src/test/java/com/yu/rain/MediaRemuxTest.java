/*
 * Checks each MediaRemux operation by writing its result to a temporary file and reading the
 * tracks back with mp4parser. Each test then compares the list of handler types ("vide", "soun")
 * with what that operation should keep, using test media from the folder JobsTest shares.
 */
package com.yu.rain;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

public class MediaRemuxTest {
    private static final File MEDIA = JobsTest.MEDIA;

    /** The handler types of a file's tracks, in order, read back with mp4parser. */
    static List<String> handlers(File file) throws Exception {
        List<String> found = new ArrayList<>();
        Movie movie = MovieCreator.build(file.getPath());
        // Each track is closed as soon as its handler is read, so only the handler strings outlive
        // the loop.
        for (Track track : movie.getTracks()) { found.add(track.getHandler()); track.close(); }
        return found;
    }

    private static File out(String suffix) throws Exception {
        File file = Files.createTempFile("remux", suffix).toFile();
        // Outputs are removed when the JVM exits, so a failing test leaves no files behind.
        file.deleteOnExit();
        return file;
    }

    @Test public void quickTimeBecomesMp4WithTheSameTracks() throws Exception {
        File output = out(".mp4");
        MediaRemux.mp4(new File(MEDIA, "motion.mov"), output);
        // When the file starts with its ftyp box, bytes 8 to 11 are the major brand; "qt  " marks
        // QuickTime, so the output must carry a different brand.
        assertNotEquals("qt  ", new String(Files.readAllBytes(output.toPath()), 8, 4, "US-ASCII"));
        // The remux must keep the same handler types in the same order as the source.
        assertEquals(handlers(new File(MEDIA, "motion.mov")), handlers(output));
    }

    @Test public void audioAndSilentKeepOneTrackEach() throws Exception {
        File audio = out(".m4a"), silent = out(".mp4");
        MediaRemux.audio(new File(MEDIA, "video.mp4"), audio);
        MediaRemux.silent(new File(MEDIA, "video.mp4"), silent);
        assertEquals(List.of("soun"), handlers(audio));
        assertEquals(List.of("vide"), handlers(silent));
    }

    @Test public void mergeTakesVideoOfTheFirstAndAudioOfTheSecond() throws Exception {
        File merged = out(".mp4");
        MediaRemux.merge(new File(MEDIA, "silent.mp4"), new File(MEDIA, "audio.m4a"), merged);
        assertEquals(List.of("vide", "soun"), handlers(merged));
    }

    @Test public void missingTracksThrow() {
        // Each call asks for a track its input is expected to lack, and merge takes its video from
        // the first file, so all three must fail.
        assertThrows(Exception.class, () -> MediaRemux.audio(new File(MEDIA, "silent.mp4"), out(".m4a")));
        assertThrows(Exception.class, () -> MediaRemux.silent(new File(MEDIA, "audio.m4a"), out(".mp4")));
        assertThrows(Exception.class, () -> MediaRemux.merge(new File(MEDIA, "audio.m4a"), new File(MEDIA, "audio.m4a"), out(".mp4")));
    }
}
