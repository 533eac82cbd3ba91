package com.dorsavex.birdsongsringtones;

/**
 * Receives track info for one audio item and passes the result to the activity.
 */
final class Audioplayer_1625554661_512aacaf82$16 implements AudioFetcher.ResultListener
{
    final Audioplayer_1625554661_512aacaf82 outer;

    final AudioItem item;

    Audioplayer_1625554661_512aacaf82$16(Audioplayer_1625554661_512aacaf82 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        Audioplayer_1625554661_512aacaf82.access$3300(outer, item, result);
    }

    @Override
    public final void onMessage(String errorString, int errorCode)
    {
        // Only codes -3 and -1 store the message on the activity; any other code is ignored.
        switch (errorCode)
        {
            case -3: 
            case -1: 
                outer.errorMessage = errorString;
                break;
        }
    }
}
