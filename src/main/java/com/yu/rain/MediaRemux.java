/*
 * Rewrites MP4 and QuickTime files with the mp4parser library: the same tracks as MP4, the audio
 * track alone, the video track alone, or the video of one file with the audio of another. Each
 * call throws when the track it needs is missing.
 */
package com.yu.rain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

final class MediaRemux {
    private MediaRemux() { }

    static void mp4(File input, File output) throws Exception {
        Movie movie = MovieCreator.build(input.getPath());
        write(movie.getTracks(), output);
    }

    static void audio(File input, File output) throws Exception {
        write(tracks(MovieCreator.build(input.getPath()), "soun"), output);
    }

    static void silent(File input, File output) throws Exception {
        write(tracks(MovieCreator.build(input.getPath()), "vide"), output);
    }

    static void merge(File video, File audio, File output) throws Exception {
        List<Track> tracks = tracks(MovieCreator.build(video.getPath()), "vide");
        tracks.addAll(tracks(MovieCreator.build(audio.getPath()), "soun"));
        write(tracks, output);
    }

    private static List<Track> tracks(Movie movie, String handler) throws IOException {
        List<Track> found = new ArrayList<>();
        for (Track track : movie.getTracks()) if (track.getHandler().equals(handler)) found.add(track);
        if (found.isEmpty()) throw new IOException("No " + handler + " track");
        return found;
    }

    private static void write(List<Track> tracks, File output) throws Exception {
        if (tracks.isEmpty()) throw new IOException("No tracks");
        Movie result = new Movie();
        for (Track track : tracks) result.addTrack(track);
        try (FileOutputStream stream = new FileOutputStream(output)) {
            new DefaultMp4Builder().build(result).writeContainer(stream.getChannel());
        } finally {
            for (Track track : tracks) track.close();
        }
    }
}
