package com.yu.rain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class MotionPhoto {
    static void compose(File photo, File video, File output) throws Exception {
        long videoLength = video.length();
        String xmp = "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'><rdf:Description xmlns:GCamera='http://ns.google.com/photos/1.0/camera/' xmlns:Container='http://ns.google.com/photos/1.0/container/' xmlns:Item='http://ns.google.com/photos/1.0/container/item/' GCamera:MotionPhoto='1' GCamera:MotionPhotoVersion='1' GCamera:MotionPhotoPresentationTimestampUs='-1' GCamera:MicroVideo='1' GCamera:MicroVideoVersion='1' GCamera:MicroVideoOffset='" + videoLength + "' GCamera:MicroVideoPresentationTimestampUs='-1'><Container:Directory><rdf:Seq><rdf:li rdf:parseType='Resource'><Container:Item Item:Mime='image/jpeg' Item:Semantic='Primary' Item:Length='0' Item:Padding='0'/></rdf:li><rdf:li rdf:parseType='Resource'><Container:Item Item:Mime='video/mp4' Item:Semantic='MotionPhoto' Item:Length='" + videoLength + "' Item:Padding='0'/></rdf:li></rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>";
        byte[] namespace = "http://ns.adobe.com/xap/1.0/\u0000".getBytes(StandardCharsets.US_ASCII);
        byte[] xmpBytes = xmp.getBytes(StandardCharsets.UTF_8);
        int segmentLength = namespace.length + xmpBytes.length + 2;
        try (InputStream p = new FileInputStream(photo); InputStream v = new FileInputStream(video); OutputStream o = new FileOutputStream(output)) {
            if (p.read() != 0xFF || p.read() != 0xD8) throw new IOException("JPEG required");
            // SOI followed by an APP1 segment carrying the XMP metadata, then the rest of the JPEG and the video appended
            o.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) (segmentLength >> 8), (byte) segmentLength});
            o.write(namespace);
            o.write(xmpBytes);
            copy(p, o);
            copy(v, o);
        }
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] b = new byte[1 << 16]; int r; while ((r = input.read(b)) != -1) output.write(b, 0, r);
    }
}
