/*
 * Loads comments through a MessageLoader that is set up from SharedPreferences. When loading
 * finishes, it writes the comments as a <packet> XML file of <chat> elements next to the source
 * path. The expected order is to set the path, file name and NG registries, then call
 * startConvert. The loader's onFinished callback starts a thread that runs run(), which writes the
 * file and reports through EventListener. finish and finishAsync cancel: setFinish stops the
 * loader and sets mIsFinish, which run checks before each chat, and finish then waits for the
 * writer thread.
 */
package com.dalnonix.commentconverter;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageConverter implements Runnable {
    /**
     * Time the first join in finish waits. After it, finish waits without limit.
     */
    private static final long WAIT_FINISH_WITHOUT_SHUTDOWN_MS = 3000;

    private MessageLoaderInterface mMessageLoader;
    private NgWordRegistry mNgWordRegistry;
    private NgIdRegistry mNgIdRegistry;
    private NgCommandRegistry mNgCommandRegistry;

    private String mPath;
    private String mFileName;

    private EventListener mEventListener = null;
    private Thread mThread = null;
    /**
     * Makes startConvert ignore repeat calls until finish resets it.
     */
    protected boolean mIsStarted = false;
    /**
     * Volatile because it is set by the thread that cancels and read by the writer thread before
     * each chat.
     */
    protected volatile boolean mIsFinish = false;
    /**
     * Serialises setFinish calls. notifyAll runs after mIsFinish is set.
     */
    protected final Object mSync = new Object();

    protected MessageConverter(SharedPreferences pref) {
        // The numeric preferences are stored as strings, and parseInt throws NumberFormatException
        // on text that is not a number.
        int commentCount =  Integer.parseInt(pref.getString("comment_count", "5000"));
        boolean disableCommand = pref.getBoolean("disable_command", false);
        boolean shareNg = pref.getBoolean("share_ng", true);
        int shareNg_id = Integer.parseInt(pref.getString("share_ng_id", "5"));
        int shareNg_word = Integer.parseInt(pref.getString("share_ng_word", "5"));
        int shareNg_level = Integer.parseInt(pref.getString("share_ng_level", "0"));
        int ngWordLength = Integer.parseInt(pref.getString("ng_word_length", "30"));
        boolean ngWordLengthAA =  pref.getBoolean("ng_word_length_aa", true);
        boolean lawnMowersEnable = pref.getBoolean("enable_lawn_mowers", false);
        String lawnMowersString = pref.getString("lawn_mowers_string", "w");


        mMessageLoader = new MessageLoader();
        mMessageLoader.setMaxLastRes(commentCount);

        // The NG registries start unset and are attached only in startConvert, so the setters must
        // be called before it.
        mMessageLoader.setNgIdRegistry(null);
        mMessageLoader.setNgWordRegistry(null);
        mMessageLoader.setNgCommandRegistry(null);

        mMessageLoader.setDisableCommand(disableCommand);
        mMessageLoader.setShareNg(shareNg);
        mMessageLoader.setShareNgIdThreshold(shareNg_id);
        mMessageLoader.setShareNgWordThreshold(shareNg_word);
        mMessageLoader.setShareNgLevel(shareNg_level);
        mMessageLoader.setNgWordLength(ngWordLength);
        mMessageLoader.setNgWordLengthAA(ngWordLengthAA);
        mMessageLoader.setLawnMowersEnable(lawnMowersEnable);
        mMessageLoader.setLawnMowersString(lawnMowersString);
        mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_LOCAL);
        mMessageLoader.setCommentGetFrom(MessageLoaderInterface.COMMENT_GET_FROM_VIEWER);

        mMessageLoader.setEventListener(new MessageLoaderInterface.EventListener() {

            @Override
            public void onFinished(MessageLoaderInterface receiver) {
                // getClass() here is the anonymous listener class, whose simple name is empty, so
                // the unnamed Thread constructor is the branch taken.
                String className = getClass().getSimpleName();
                if(TextUtils.isEmpty(className)) {
                    mThread = new Thread(MessageConverter.this);
                } else {
                    mThread = new Thread(MessageConverter.this, className);
                }

                // run() executes on this new thread, so file writing happens off the thread that
                // delivers onFinished.
                mThread.start();
            }

            @Override
            public void onOccurredError(MessageLoaderInterface receiver, String message) {
                // Loader errors reach this converter's listener with the same message.
                dispatchOnOccurredError(message);
            }
        });
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
    public void setNgWordRegistry(NgWordRegistry ngWordRegistry) {
        mNgWordRegistry = ngWordRegistry;
    }

    public void setNgIdRegistry(NgIdRegistry ngIdRegistry) {
        mNgIdRegistry = ngIdRegistry;
    }

    public void setNgCommandRegistry(NgCommandRegistry ngCommandRegistry) {
        mNgCommandRegistry = ngCommandRegistry;
    }

    public void startConvert() {
        if (!mIsStarted) {
            mIsStarted = true;
            mIsFinish = false;

            // Stops any earlier load before the loader is reused with the current path and
            // registries.
            mMessageLoader.finish();
            mMessageLoader.setUrl(mPath);
            mMessageLoader.setNgWordRegistry(mNgWordRegistry);
            mMessageLoader.setNgIdRegistry(mNgIdRegistry);
            mMessageLoader.setNgCommandRegistry(mNgCommandRegistry);
            mMessageLoader.startLoad();

        }
    }

    @Override
    public void run() {
        // Cancelled before the writer thread ran: the loaded chats are dropped, no file is made
        // and no listener is called.
        if (mIsFinish) {
            mMessageLoader.clearChats();
        } else {
            List<MessageChat> chats = mMessageLoader.getChats();

            if (chats != null && !chats.isEmpty()) {
                int i = 1;
                boolean isReported = false;
                FileWriter writer = null;
                File file;
                // An empty name or bare ".xml" means a generated name. The extension of mPath, if
                // any, is replaced by "_" + 14-digit timestamp + ".xml", e.g.
                // "video.flv" becomes "video_<yyyyMMddHHmmss>.xml". The name is kept in mFileName.
                if (TextUtils.isEmpty(mFileName) || ".xml".equals(mFileName)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    // The regex removes only a final dot and what follows when there is no further
                    // dot or slash, so "/a.b/video" keeps its name whole and gets
                    // "_<timestamp>.xml" added.
                    String xmlFilePath = mPath.replaceFirst("\\.[^./]*$", "") + "_" + sdf.format(new Date()) + ".xml";
                    mFileName = new File(xmlFilePath).getName();
                    file = new File(xmlFilePath);
                } else {
                    file = new File(mPath);
                    // A given file name is placed in the directory of mPath.
                    String xmlFilePath = file.getParent() + "/" + mFileName;
                    file  = new File(xmlFilePath);
                }
                try {
                    writer = new FileWriter(file);
                    writer.write("<packet>\n");

                    for (MessageChat chat : chats) {
                        if (mIsFinish) {
                            break;
                        } else {
                            String mail = "";
                            // Position 0 (naka) adds no word to mail.
                            switch(chat.getPos()) {
                                case 1: // ue
                                    mail += "ue";
                                    break;
                                case 2: // shita
                                    mail += "shita";
                                    break;
                                default:
                                    break;
                            }
                            switch(chat.getFontSizeType()){
                                case 0: // big
                                    mail += " big";
                                    // trim removes the leading space when there is no position
                                    // word. For example, naka with big gives "big", and ue with
                                    // big gives "ue big".
                                    mail = mail.trim();
                                    break;
                                case 2: // small
                                    mail += " small";
                                    mail = mail.trim();
                                    break;
                                default:
                                    break;
                            }

                            if (chat.getColor() != -1) {
                                // The mask drops the alpha byte, so 0xFFFF0000 is written as
                                // "#ff0000".
                                String code_color = String.format("#%06x",
                                        chat.getColor() & 0xffffff);
                                mail += " " + code_color;
                                mail = mail.trim();
                            }

                            String writeChat = "<chat ";
                            writeChat += "mail=\"" + mail + "\" ";
                            writeChat += "vpos=\"" + chat.getVpos() + "\" ";
                            // The time the chat is written, in milliseconds, not the time of the
                            // original chat.
                            writeChat += "date=\"" + System.currentTimeMillis() + "\" ";
                            // Numbers written chats in order, starting at 1.
                            writeChat += "no=\"" + i + "\" ";
                            // String.valueOf turns a null id or text into the text "null" before
                            // escaping.
                            writeChat += "user_id=\"" + TextUtils.htmlEncode(String.valueOf(chat.getUserId())) + "\">";
                            writeChat += TextUtils.htmlEncode(String.valueOf(chat.getText()));
                            writeChat += "</chat>\n";

                            writer.write(writeChat);
                            i++;
                        }
                    }
                    writer.write("</packet>");
                    // Closed before success is told, so a failed final flush is an error.
                    writer.close();

                    // Completion is reported only if not cancelled. A cancelled run's partial file
                    // is deleted in the finally block; a reported file is kept.
                    if (!mIsFinish) {
                        isReported = true;
                        dispatchOnFinished();
                    }
                } catch (Exception e) {
                    // Any exception, including runtime ones, is reported to the listener with its
                    // message.
                    e.printStackTrace();
                    dispatchOnOccurredError(e.getMessage());
                } finally {
                    if (writer != null) {
                        try {
                            // Also covers the error path. After a successful close, closing again
                            // has no effect.
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The file is deleted only when cancelled and not reported. A write error on a
                    // run that was not cancelled leaves the partial file in place.
                    if (mIsFinish && !isReported) {
                        file.delete();
                    }
                    // Runs in every outcome of writing.
                    mMessageLoader.clearChats();
                }
            } else {
                dispatchOnOccurredError_not_found("not found comment data");
            }
        }
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Blocks the caller. It joins for up to 3 seconds, then joins without limit, retrying after
     * each interrupt. mIsStarted is reset so startConvert can run again, and startConvert is where
     * mIsFinish is cleared.
     */
    public void finish() {
        setFinish();
        Thread thread = mThread;
        if (thread != null) {
            try {
                thread.join(WAIT_FINISH_WITHOUT_SHUTDOWN_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (thread.isAlive()) {
                while (true) {
                    try {
                        thread.join();
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            mThread = null;
        }
        mIsStarted = false;
        mMessageLoader.clearChats();
    }

    public void finishAsync(ExecutorService executorPool,
                            final CallbackMessage<Void, Void> callback) {
        // Already finished: the callback fires at once on the caller's thread.
        if (mIsFinish) {
            if (callback != null) {
                callback.sendMessageSuccess(null);
            }
        } else {
            // Runs on the caller's thread, so mIsFinish is true before this method returns. finish
            // on the pool calls it again.
            setFinish();
            executorPool.execute(new Runnable() {
                @Override
                public void run() {
                    finish();
                    if (callback != null) {
                        callback.sendMessageSuccess(null);
                    }
                }
            });
        }
    }

    public void finishAsync(ExecutorService executorPool, final CountDownLatch latch) {
        if (mIsFinish) {
            // Already finished: the latch is counted down at once.
            latch.countDown();
        } else {
            setFinish();
            executorPool.execute(new Runnable() {
                @Override
                public void run() {
                    finish();
                    latch.countDown();
                }
            });
        }
    }

    /**
     * Blocks until the loader's own finishAsync counts the latch down. A new cached pool is made
     * for each call and shut down afterwards.
     */
    private void setFinish() {
        synchronized(mSync) {
            ExecutorService executorPool = Executors.newCachedThreadPool();
            CountDownLatch latch = new CountDownLatch(1);
            mMessageLoader.finishAsync(executorPool, latch);
            while (true) {
                try {
                    latch.await();
                    break;
                } catch (InterruptedException e) {
                    // The interrupt is not passed on, and the wait starts again.
                    continue;
                }
            }
            executorPool.shutdown();
            mIsFinish = true;
            mSync.notifyAll();
        }
    }

    /**
     * Runs on the writer thread when called from run.
     */
    protected void dispatchOnFinished() {
        if (mEventListener != null) {
            mEventListener.onFinished(this);
        }
    }

    /**
     * Called from both the writer thread and the loader's error callback.
     */
    protected void dispatchOnOccurredError(String message) {
        if (mEventListener != null) {
            mEventListener.onOccurredError(this, message);
        }
    }

    protected void dispatchOnOccurredError_not_found(String message) {
        if (mEventListener != null) {
            mEventListener.onOccurredError_not_found(this, message);
        }
    }

    /**
     * A plain field with no lock, so it should be set before startConvert.
     */
    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public interface EventListener {
        public void onFinished(MessageConverter receiver);
        public void onOccurredError(MessageConverter receiver, String message);
        public void onOccurredError_not_found(MessageConverter receiver, String message);
    }

    /**
     * Detaching the listener stops any later onFinished from starting a writer thread. Every
     * loader call goes through the field cleared here, so the converter cannot be used after this.
     */
    public void destroy() {
        mMessageLoader.setEventListener(null);
        mMessageLoader = null;
    }
}
