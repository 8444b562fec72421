/*
 * Turns a push Intent into message objects and hands them to registered callbacks. parseIntent
 * logs and returns if the context, intent or callback is null, or if the device is unsupported.
 * Otherwise it reads the numeric type extra and walks PushClient.INSTANCE.entries. Entries of
 * non-zero type build a TransmitMessage and dispatch a TransmitResult for types 4103, 4098 and
 * 4108, while type-0 entries build a CallbackMessage for type 4105. Each collected message is then
 * offered to the registrations in PushClient.INSTANCE.callbacks.
 */
package app.push.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import callback.MessageCallback;
import client.PushClient;
import command.CallbackMessage;
import entry.MessageEntry;
import executor.ExecutorHolder;
import message.PushMessage;
import message.TransmitMessage;
import message.TransmitResult;
import processor.CallbackRegistration;
import processor.CallbackTask;
import task.ResultProcessorTask;

public abstract class MessageParser {

  public static void parseIntent(Context context, Intent intent, MessageCallback messageCallback) {
    int messageType;
    PushMessage callbackMessage;
    if (context == null) {
      PushLog.error("context is null , please check param of parseIntent()");
    } else if (intent == null) {
      PushLog.error("intent is null , please check param of parseIntent()");
    } else if (messageCallback == null) {
      PushLog.error("callback is null , please check param of parseIntent()");
    } else if (!PushClient.INSTANCE.isSupported(context)) {
      PushLog.error("push is null ,please check system has push");
    } else {
      try {
        messageType = Integer.parseInt(StringUtils.orEmpty(intent.getStringExtra("type")));
      } catch (Exception e) {
        PushLog.error("MessageParser--getMessageByIntent--Exception:" + e.getMessage());
        // A missing or non-numeric type extra makes parseInt throw; 4096 matches no branch below,
        // so no entry builds a message and nothing is dispatched.
        messageType = 4096;
      }
      PushLog.info("MessageParser--getMessageByIntent--type:" + messageType);
      // Messages from all entries are collected here before any callback runs, so every entry is
      // parsed before delivery starts.
      ArrayList messages = new ArrayList();
      // Each matching entry builds and collects its own message, so two non-zero entries with type
      // 4103 produce two TransmitMessages, two dispatches and two rounds of callbacks.
      Iterator entryIterator = PushClient.INSTANCE.entries.iterator();
      while (entryIterator.hasNext()) {
        MessageEntry messageEntry = (MessageEntry) entryIterator.next();
        if (messageEntry != null) {
          int entryType = messageEntry.type;
          // Entries of type 0 handle command results, all others handle transmitted messages.
          if (entryType != 0) {
            if (4103 == messageType || 4098 == messageType || 4108 == messageType) {
              // msgCommand starts empty and stays empty unless data_extra is JSON holding
              // msg_command; taskID briefly takes this empty value before it is read from the
              // intent.
              String msgCommand = "";
              TransmitMessage transmitMessage;
              try {
                transmitMessage = new TransmitMessage();
                transmitMessage.taskID = msgCommand;
                callbackMessage = transmitMessage;
                transmitMessage.messageID = StringUtils.orEmpty(intent.getStringExtra("messageID"));
                transmitMessage.taskID = StringUtils.orEmpty(intent.getStringExtra("taskID"));
                transmitMessage.globalID = StringUtils.orEmpty(intent.getStringExtra("globalID"));
                transmitMessage.appPackage = StringUtils.orEmpty(intent.getStringExtra("appPackage"));
                transmitMessage.title = StringUtils.orEmpty(intent.getStringExtra("title"));
                transmitMessage.content = StringUtils.orEmpty(intent.getStringExtra("content"));
                transmitMessage.description = StringUtils.orEmpty(intent.getStringExtra("description"));
                String notifyId = StringUtils.orEmpty(intent.getStringExtra("notifyID"));
                // An absent or empty notifyID becomes 0; a non-numeric one makes the parseInt
                // below throw, and the catch then turns the whole message into null.
                if (TextUtils.isEmpty(notifyId)) {
                  notifyId = String.valueOf(0);
                }
                transmitMessage.notifyID = Integer.parseInt(notifyId);
                StringUtils.orEmpty(intent.getStringExtra("miniProgramPkg"));
                transmitMessage.messageType = messageType;
                transmitMessage.eventId = StringUtils.orEmpty(intent.getStringExtra("eventId"));
                transmitMessage.statisticsExtra = StringUtils.orEmpty(intent.getStringExtra("statistics_extra"));
                String dataExtra = StringUtils.orEmpty(intent.getStringExtra("data_extra"));
                transmitMessage.dataExtra = dataExtra;
                if (!TextUtils.isEmpty(dataExtra)) {
                  try {
                    // For data_extra {"msg_command":"5"} this yields 5; malformed JSON is only
                    // logged, and a missing key gives an empty string, so both cases end as 0
                    // below.
                    msgCommand = new JSONObject(transmitMessage.dataExtra).optString("msg_command");
                  } catch (JSONException e) {
                    PushLog.info(e.getMessage());
                  }
                }
                if (TextUtils.isEmpty(msgCommand)) {
                  msgCommand = String.valueOf(0);
                }
                transmitMessage.msgCommand = Integer.parseInt(msgCommand);
                transmitMessage.balanceTime = StringUtils.orEmpty(intent.getStringExtra("balanceTime"));
                transmitMessage.startDate = StringUtils.orEmpty(intent.getStringExtra("startDate"));
                transmitMessage.endDate = StringUtils.orEmpty(intent.getStringExtra("endDate"));
                transmitMessage.timeRanges = StringUtils.orEmpty(intent.getStringExtra("timeRanges"));
                transmitMessage.rule = StringUtils.orEmpty(intent.getStringExtra("rule"));
                transmitMessage.forcedDelivery = StringUtils.orEmpty(intent.getStringExtra("forcedDelivery"));
                transmitMessage.distinctByContent = StringUtils.orEmpty(intent.getStringExtra("distinctBycontent"));
                transmitMessage.appID = StringUtils.orEmpty(intent.getStringExtra("appID"));
              } catch (Exception e) {
                PushLog.info("OnHandleIntent--" + e.getMessage());
                transmitMessage = null;
                callbackMessage = null;
              }
              ArrayList results = new ArrayList();
              String packageName = context.getPackageName();
              // Without a parsed message, the result carries only the package name and the
              // push_transmit label; otherwise it copies the type, global ID, task ID and both
              // extras.
              TransmitResult transmitResult = transmitMessage == null ? new TransmitResult(packageName, "push_transmit") : new TransmitResult(transmitMessage.messageType, packageName, transmitMessage.globalID, transmitMessage.taskID,
              "push_transmit", null, transmitMessage.statisticsExtra, transmitMessage.dataExtra);
              results.add(transmitResult);
              MessageDispatcher.dispatch(context, results);
            } else {
              callbackMessage = null;
            }
          } else if (4105 == messageType) {
            CallbackMessage commandMessage = null;
            try {
              commandMessage = new CallbackMessage();
              // code is preset to -2, so if parsing command or code throws, the message keeps -2
              // and is still delivered with whatever fields were already filled.
              commandMessage.code = -2;
              commandMessage.command = Integer.parseInt(StringUtils.orEmpty(intent.getStringExtra("command")));
              commandMessage.code = Integer.parseInt(StringUtils.orEmpty(intent.getStringExtra("code")));
              commandMessage.content = StringUtils.orEmpty(intent.getStringExtra("content"));
              StringUtils.orEmpty(intent.getStringExtra("appKey"));
              StringUtils.orEmpty(intent.getStringExtra("appSecret"));
              commandMessage.appPackage = StringUtils.orEmpty(intent.getStringExtra("appPackage"));
            } catch (Exception e) {
              PushLog.info("OnHandleIntent--" + e.getMessage());
            } catch (Throwable ignored) {
              // Other failures are ignored; whatever was parsed so far is still delivered.
            }
            PushLog.debug("a", "parseMessageByIntent() finally will get miniProgramPkg");
            if (commandMessage != null) {
              try {
                PushLog.debug("a", "parseMessageByIntent() miniProgramPkg : message is not null and will get miniProgramPkg from intent .");
                // Read without orEmpty, so miniProgramPkg is null when the intent lacks that
                // extra, unlike the other fields.
                commandMessage.miniProgramPkg = intent.getStringExtra("miniProgramPkg");
                PushLog.info("OnHandleIntent-message:" + commandMessage.toString());
              } catch (Exception e) {
                PushLog.info("OnHandleIntent--" + e.getMessage() + " ");
              }
            }
            callbackMessage = commandMessage;
          } else {
            callbackMessage = null;
          }
          if (callbackMessage != null) {
            messages.add(callbackMessage);
          }
        }
      }
      Iterator messageIterator = messages.iterator();
      while (messageIterator.hasNext()) {
        PushMessage pushMessage = (PushMessage) messageIterator.next();
        if (pushMessage != null) {
          // Every collected message is offered to every registration, and the registration's type
          // decides which message type it accepts.
          Iterator registrationIterator = PushClient.INSTANCE.callbacks.iterator();
          while (registrationIterator.hasNext()) {
            CallbackRegistration callbackRegistration = (CallbackRegistration) registrationIterator.next();
            if (callbackRegistration != null) {
              int registrationType = callbackRegistration.type;
              if (registrationType != 0) {
                // Non-zero registrations act only on messages whose getType() returns 4103,
                // wrapping each one with the caller's callback in a CallbackTask posted to
                // ExecutorHolder.handler.
                if (pushMessage.getType() == 4103) {
                  TransmitMessage receivedMessage = (TransmitMessage) pushMessage;
                  if (messageCallback != null) {
                    CallbackTask pushMessageTask = new CallbackTask(callbackRegistration, receivedMessage, context, messageCallback, 0);
                    ExecutorHolder.handler.post(pushMessageTask);
                  }
                }
              } else if (pushMessage.getType() == 4105) {
                CallbackMessage resultMessage = (CallbackMessage) pushMessage;
                PushLog.info("mcssdk-CallBackResultProcessor:" + resultMessage.toString());
                ResultProcessorTask resultProcessorTask = new ResultProcessorTask(callbackRegistration, resultMessage, 6, false);
                ExecutorHolder.executor.execute(resultProcessorTask);
              }
            }
          }
        }
      }
    }
  }
}
