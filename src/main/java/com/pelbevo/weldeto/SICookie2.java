package com.pelbevo.weldeto;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * This class implements a {@link Serializable} version of an {@link HttpCookie}
 */
public class SICookie2 implements Serializable
{
    /** The {@link HttpCookie} object wrapped by this SICookie2 */
    private HttpCookie mHttpCookie;

    /** Serialization version UID **/
    private static final long serialVersionUID = 2532101328282342578L;

    /**
     * Wraps the given {@link HttpCookie}.
     */
    public SICookie2(HttpCookie httpCookie)
    {
        mHttpCookie = httpCookie;
    }

    /**
     * Handle SICookie2 object serialization.
     * @param  stream  the output stream
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // HttpCookie is not Serializable, so its fields are written one by one. readObject must
        // read them back in exactly this order and with the same types.
        stream.writeObject(mHttpCookie.getName());
        stream.writeObject(mHttpCookie.getValue());
        stream.writeObject(mHttpCookie.getComment());
        stream.writeObject(mHttpCookie.getCommentURL());
        stream.writeBoolean(mHttpCookie.getDiscard());
        stream.writeObject(mHttpCookie.getDomain());
        stream.writeLong(mHttpCookie.getMaxAge());
        stream.writeObject(mHttpCookie.getPath());
        stream.writeObject(mHttpCookie.getPortlist());
        stream.writeBoolean(mHttpCookie.getSecure());
        stream.writeInt(mHttpCookie.getVersion());
    }

    /**
     * Handle SICookie2 object deserialization;
     *
     * Rebuilds the cookie from the fields read from the stream
     * @param stream the input stream
     * @throws IOException
     */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        String name, value;
        name = (String) stream.readObject();
        value = (String) stream.readObject();

        // Name and value can only be set through the constructor, which throws for a name it
        // rejects and so fails deserialization.
        mHttpCookie = new HttpCookie(name, value);
        mHttpCookie.setComment((String) stream.readObject());
        mHttpCookie.setCommentURL((String) stream.readObject());
        mHttpCookie.setDiscard(stream.readBoolean());
        mHttpCookie.setDomain((String) stream.readObject());
        // The creation time is not stored, so the rebuilt cookie's age starts at deserialization
        // and hasExpired counts maxAge again from then.
        mHttpCookie.setMaxAge(stream.readLong());
        mHttpCookie.setPath((String) stream.readObject());
        mHttpCookie.setPortlist((String) stream.readObject());
        mHttpCookie.setSecure(stream.readBoolean());
        mHttpCookie.setVersion(stream.readInt());
    }

    /**
     * Get a reference to the wrapped {@link HttpCookie} object
     *
     * @return {@link HttpCookie}
     */
    public HttpCookie getCookie()
    {
        return mHttpCookie;
    }
}
