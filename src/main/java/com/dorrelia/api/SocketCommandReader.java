/*
 * Runs on its own thread and reads newline-terminated messages from the service's static
 * management socket until the stream ends, an exception escapes the loop, or the service's
 * stopping flag is seen. Each line is matched by prefix, in a fixed order, to a handler that
 * updates the shared VpnConfigStore, configures the tunnel through the service's wrapper, or
 * broadcasts state or errors. Most handlers then write a reply through writeManagement. File
 * descriptors sent with a line are queued on the service so later PROTECTFD requests take them in
 * arrival order. Most handlers catch their own exceptions, so one malformed line does not end the
 * loop.
 */
package com.dorrelia.api;

import android.os.Looper;
import android.util.Log;

import com.dorrelia.api.address.AddressSpec;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Reads commands from the management socket line by line and answers them.
 */
final class SocketCommandReader implements Runnable {
   /**
    * Service whose management socket, descriptor queue, wrapper and broadcast methods every
    * handler uses; its stopping flag is checked once per line.
    */
   final DorreliaVpnService service;

   SocketCommandReader(DorreliaVpnService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      BufferedReader reader;
      // Looper.prepare throws if this thread already has a Looper, and because it sits outside the
      // try that exception would leave run, so each run needs a thread that has not prepared one.
      Looper.prepare();

      try {
         // Wrapped once for the whole session; any exception not caught by a handler ends up in
         // the outer catch and stops the reader.
         reader = new BufferedReader(new InputStreamReader(DorreliaVpnService.managementSocket.getInputStream()));
         while (true) {
            String line;
            // A null line means the peer closed the stream, which ends the reader normally.
            if ((line = reader.readLine()) == null) {
               return;
            }

            // The flag is checked only after a line arrives, so a reader blocked in readLine waits
            // for the next line or end of stream, and that line is then dropped.
            if (this.service.stopping) {
               return;
            }

            FileDescriptor[] descriptors = null;

            try {
               // A failure to fetch descriptors is only logged, so the line itself is still
               // handled.
               descriptors = DorreliaVpnService.managementSocket.getAncillaryFileDescriptors();
            } catch (IOException e) {
               Log.e("xnvpn","Error reading fds from socket"+e.getLocalizedMessage());
               e.printStackTrace();
            }

            if (descriptors != null) {
               int count = descriptors.length;

               for (int i = 0; i < count; ++i) {
                  FileDescriptor descriptor = descriptors[i];
                  // Descriptors are queued in arrival order, and the PROTECTFD handler takes from
                  // the front with pollFirst, so each protect request pairs with the oldest
                  // unclaimed descriptor.
                  this.service.queue.add(descriptor);
               }
            }

            // On CONNECTED the current network type is saved, listeners get CONNECTED and the
            // first-connect flag is cleared; the >STATE: handler repeats the same three steps.
            if (line.startsWith("STATUS:CONNECTED")) {
                Log.i("xnvpn","Connected");
               this.service.getConnectionController().saveNetworkType(this.service.getConnectionController().getNetworkType());
               this.service.broadcastStateOnly(ConnectionState.CONNECTED);
               VpnConfigStore.getInstance(this.service.getApplicationContext()).setFirstConnect(false);
            } else if (!line.startsWith("STATUS:ERROR:") && !line.startsWith(">FATAL:")) {
               // Both DPD status lines broadcast an empty error message and, unlike the error
               // branch, do not call disconnectAsync.
               if (line.startsWith("STATUS:DPDBYDPD")) {
                  this.service.broadcastError("");
               } else if (line.startsWith("STATUS:DPDBYPEER")) {
                  this.service.broadcastError("");
               } else {
                  if (line.startsWith("STATUS:RESET_CONN")) {
                     // Restart the connection timer
                     try {
                        // The stored status is read, only connectTime is set to the current time,
                        // and the status is written back, so later STATS totals are recorded
                        // against the new start time.
                        ConnectionStatus status = VpnConfigStore.getInstance(this.service.getApplicationContext()).getConnStatus();
                        status.connectTime = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
                        VpnConfigStore.getInstance(this.service.getApplicationContext()).setConnStatus(status);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else if (line.startsWith("PID:")) {
                     try {
                        // For example, PID:1234 stores daemonPid 1234; text that is not a number
                        // throws, the stack trace is printed and no PID_OK is sent.
                        int pid = Integer.valueOf(line.substring("PID:".length()));
                        ConnectionStatus status = VpnConfigStore.getInstance(this.service.getApplicationContext()).getConnStatus();
                        status.daemonPid = pid;
                        VpnConfigStore.getInstance(this.service.getApplicationContext()).setConnStatus(status);
                        DorreliaVpnService.writeManagement("PID_OK");
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else if (!line.startsWith("STATS:")) {
                     if (line.startsWith("FILTER:")) {
                        try {
                           // For example, FILTER:10123 asks about uid 10123, and trim allows
                           // trailing spaces. A negative uid gets rule flag 1 without any package
                           // lookup.
                           int uid = Integer.valueOf(line.substring("FILTER:".length()).trim());
                           if (uid < 0) {
                              DorreliaVpnService.writeManagement("FIREWALL_RULE " + uid + " 1");
                           } else {
                              // For an unknown uid the code tolerates a null array: packageCount
                              // is then 0, nothing matches and flag 0 is sent.
                              String[] packages = this.service.getApplicationContext().getPackageManager().getPackagesForUid(uid);
                              List firewalledApps = VpnConfigStore.getInstance(this.service.getApplicationContext()).getAppFirewalls();
                              boolean matched = false;
                              int packageCount = packages == null ? 0 : packages.length;

                              for (int i = 0; i < packageCount; ++i) {
                                 String packageName = packages[i];
                                 // Several packages can share one uid. One firewalled package is
                                 // enough for flag 1, and the loop stops at the first match so
                                 // only one reply is sent.
                                 if (firewalledApps.contains(packageName)) {
                                    matched = true;
                                    DorreliaVpnService.writeManagement("FIREWALL_RULE " + uid + " 1");
                                    break;
                                 }
                              }

                              if (!matched) {
                                 DorreliaVpnService.writeManagement("FIREWALL_RULE " + uid + " 0");
                              }
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     } else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
                        try {
                           VpnProperties profile = VpnConfigStore.getInstance(this.service.getApplicationContext()).getActiveProfile();
                           // The username reply is written before the password reply, each tagged
                           // Auth and taken from the active profile.
                           DorreliaVpnService.writeManagement(String.format("username '%s' %s\n", "Auth", profile.sslUsername));
                           DorreliaVpnService.writeManagement(String.format("password '%s' %s\n", "Auth", profile.sslPassword));
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     } else if (!line.startsWith(">NEED-OK:Need 'DNSSERVER'") && !line.startsWith("TUN:DNS")) {
                        if (line.startsWith(">NEED-OK:Need 'DNSDOMAIN'")) {
                           try {
                              // A limit of 3 keeps any further colons in the value. For example,
                              // >NEED-OK:Need 'DNSDOMAIN':dom splits into >NEED-OK, Need
                              // 'DNSDOMAIN' and dom. Without a third part, index 2 throws and no
                              // needok is sent.
                              String domain = line.split(":", 3)[2];
                              this.service.getWrapper().setSearchDomain(domain);
                              DorreliaVpnService.writeManagement(String.format("needok '%s' %s\n", "DNSDOMAIN", "ok"));
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        } else if (line.startsWith(">NEED-OK:Need 'ROUTE'") || line.startsWith("TUN:ROUTE")) {
                           try {
                              // Both forms carry their arguments after the second colon, so
                              // TUN:ROUTE:a b gives the words [a, b]. Five words pass words 0, 1,
                              // 2 and 4; three or four words pass 0 to 2 with null; two words
                              // become an AddressSpec route. Any other count is logged but still
                              // acknowledged.
                              String[] parts = line.split(":", 3)[2].split(" ");
                              if (parts.length == 5) {
                                 this.service.getWrapper().addRouteWithPolicy(parts[0], parts[1], parts[2], parts[4]);
                              } else if (parts.length >= 3) {
                                 this.service.getWrapper().addRouteWithPolicy(parts[0], parts[1], parts[2], null);
                              } else if (parts.length == 2) {
                                 this.service.getWrapper().addRoute(new AddressSpec(parts[0], parts[1]));
                              } else {
                                 Log.e("xnvpn","Unrecognized ROUTE cmd:" + line);
                              }

                              // The reply follows the request form: needok for management
                              // requests, ROUTE_OK for TUN: lines.
                              if (line.startsWith(">NEED-OK:Need 'ROUTE'")) {
                                 DorreliaVpnService.writeManagement(String.format("needok '%s' %s\n", "ROUTE", "ok"));
                              } else {
                                 DorreliaVpnService.writeManagement("ROUTE_OK");
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        } else if (line.startsWith(">NEED-OK:Need 'ROUTE6'")) {
                           try {
                              // Fewer than two words after the second colon throws at parts[1], so
                              // no needok is written.
                              String[] parts = line.split(":", 3)[2].split(" ");
                              this.service.getWrapper().addIpv6Route(parts[0], parts[1]);
                              DorreliaVpnService.writeManagement(String.format("needok '%s' %s\n", "ROUTE6", "ok"));
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        } else if (!line.startsWith(">NEED-OK:Need 'IFCONFIG'") && !line.startsWith("TUN:IFCONFIG")) {
                           if (line.startsWith(">NEED-OK:Need 'PERSIST_TUN_ACTION'")) {
                              try {
                                 this.service.getWrapper();
                                 // The PERSIST_TUN_ACTION answer is whatever
                                 // VpnServiceWrapper.getCloseOrder returns, sent unchanged.
                                 String closeOrder = VpnServiceWrapper.getCloseOrder();
                                 DorreliaVpnService.writeManagement(String.format("needok '%s' %s\n", "PERSIST_TUN_ACTION", closeOrder));
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                           } else if (!line.startsWith(">NEED-OK:Need 'PROTECTFD'") && !line.startsWith("TUN:PROTECTFD")) {
                              if (!line.startsWith(">NEED-OK:Need 'OPENTUN'") && !line.startsWith("TUN:OPENTUN")) {
                                 if (line.startsWith(">HOLD:")) {
                                    try {
                                       // Three commands are sent in order: release the hold,
                                       // request byte-count reports with argument 3, and turn
                                       // state reporting on. The >BYTECOUNT: and >STATE: lines
                                       // below are handled here.
                                       DorreliaVpnService.writeManagement("hold release\n");
                                       DorreliaVpnService.writeManagement("bytecount 3\n");
                                       DorreliaVpnService.writeManagement("state on\n");
                                    } catch (Exception e) {
                                       e.printStackTrace();
                                    }
                                 } else if (!line.startsWith(">INFO:")) {
                                    if (line.startsWith(">BYTECOUNT:")) {
                                       try {
                                          String counts = line.split(":", 2)[1];
                                          // For example, >BYTECOUNT:100,200 gives counts 100,200
                                          // and commaIndex 3, then parses 100 and 200. A missing
                                          // comma makes indexOf return -1, so substring throws and
                                          // the exception is caught.
                                          int commaIndex = counts.indexOf(',');
                                          Long.parseLong(counts.substring(0, commaIndex));
                                          Long.parseLong(counts.substring(commaIndex + 1));
                                       } catch (Exception e) {
                                          e.printStackTrace();
                                       }
                                    } else if (line.startsWith(">STATE:")) {
                                       try {
                                          // The text after the first colon is split into at most
                                          // three comma fields and field 1 is compared with
                                          // CONNECTED. For example, >STATE:123,CONNECTED,SUCCESS,x
                                          // yields field 1 CONNECTED. Fewer than two fields throws
                                          // and is caught.
                                          if (line.split(":", 2)[1].split(",", 3)[1].equals("CONNECTED")) {
                                              Log.i("xnvpn","Connected");
                                             this.service.getConnectionController().saveNetworkType(this.service.getConnectionController().getNetworkType());
                                             this.service.broadcastStateOnly(ConnectionState.CONNECTED);
                                             VpnConfigStore.getInstance(this.service.getApplicationContext()).setFirstConnect(false);
                                          }
                                       } catch (Exception e) {
                                          e.printStackTrace();
                                       }
                                    } else if (!line.startsWith("SUCCESS:")) {
                                        // SUCCESS: replies are ignored; any line no prefix matched
                                        // is logged as a warning and the loop goes on.
                                        Log.w("xnvpn","Unkown command: " + line);
                                    }
                                 }
                              } else {
                                 try {
                                    // true when the request came as a management NEED-OK message
                                    boolean fromManagement = true;
                                    // Only the TUN:OPENTUN form clears the flag, which
                                    // sendTunInterface receives together with the active profile's
                                    // name.
                                    if (line.startsWith("TUN:OPENTUN")) {
                                       fromManagement = false;
                                    }

                                    VpnConfigStore store = VpnConfigStore.getInstance(this.service.getApplicationContext());
                                    VpnProperties profile = store.getActiveProfile();
                                    DorreliaVpnService.sendTunInterface(this.service, profile.profileName, fromManagement);
                                    if (line.startsWith(">NEED-OK:Need 'OPENTUN'")) {
                                       DorreliaVpnService.writeManagement(String.format("needok '%s' %s\n", "OPENTUN", "ok"));
                                    } else {
                                       DorreliaVpnService.writeManagement("OPENTUN_OK");
                                    }
                                 } catch (Exception e) {
                                     // Unlike most handlers, a failure here is logged, broadcast
                                     // as an error and followed by cleanup, as in ConnectTask.
                                     Log.e("xnvpn","Fail to open tun inteface because " + e);
                                    this.service.broadcastError("Fail to open tun inteface because " + e);
                                    this.service.cleanup();
                                 }
                              }
                           } else {
                              try {
                                 // Each request consumes one descriptor from the front of the
                                 // queue filled at the top of the loop.
                                 DorreliaVpnService.protectSocket(this.service, (FileDescriptor) this.service.queue.pollFirst());
                                 if (line.startsWith(">NEED-OK:Need 'PROTECTFD'")) {
                                    DorreliaVpnService.writeManagement(String.format("needok '%s' %s\n", "PROTECTFD", "ok"));
                                 } else {
                                    DorreliaVpnService.writeManagement("PROTECTFD_OK");
                                 }
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                           }
                        } else {
                           try {
                              // With four or more words, setLocalAddress gets words 0, 1 and 3 and
                              // word 2 as an int. With exactly three, for example a b 1400, words
                              // 0 and 1 form the local IP and 1400 becomes the MTU. Other counts
                              // change nothing but are still acknowledged. A non-numeric number
                              // word throws, and no reply is sent.
                              String[] parts = line.split(":", 3)[2].split(" ");
                              if (parts.length >= 4) {
                                 this.service.getWrapper().setLocalAddress(parts[0], parts[1], Integer.parseInt(parts[2]), parts[3]);
                              }

                              if (parts.length == 3) {
                                 this.service.getWrapper().setLocalIp(new AddressSpec(parts[0], parts[1]));
                                 this.service.getWrapper().setMtu(Integer.parseInt(parts[2]));
                              }

                              if (line.startsWith(">NEED-OK:Need 'IFCONFIG'")) {
                                 DorreliaVpnService.writeManagement(String.format("needok '%s' %s\n", "IFCONFIG", "ok"));
                              } else {
                                 DorreliaVpnService.writeManagement("IFCONFIG_OK");
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                     } else {
                        try {
                           // Everything after the second colon is the server, so TUN:DNS:x adds x;
                           // DNS_OK answers the TUN form.
                           String dnsServer = line.split(":", 3)[2];
                           this.service.getWrapper().addDnsServer(dnsServer);
                           if (line.startsWith(">NEED-OK:Need 'DNSSERVER'")) {
                              DorreliaVpnService.writeManagement(String.format("needok '%s' %s\n", "DNSSERVER", "ok"));
                           } else {
                              DorreliaVpnService.writeManagement("DNS_OK");
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  } else {
                     try {
                        String stats = line.substring("STATS:".length());
                        long txTotal = 0L;
                        long rxTotal = 0L;
                        VpnConfigStore store = VpnConfigStore.getInstance(this.service.getApplicationContext());
                        ConnectionStatus status = store.getConnStatus();

                        // Entries are "uid,sent,received" separated by spaces
                        if (stats.length() > 0) {
                           // For example, STATS:10001,500,700 -1,20,30 gives two entries. Uid
                           // 10001 is recorded per app, uid -1 is not, and the totals become tx
                           // 520 and rx 730.
                           String[] entries = stats.split(" ");
                           int entryCount = entries.length;

                           for (int i = 0; i < entryCount; ++i) {
                              String[] fields = entries[i].split(",");
                              // Entries without exactly three fields are skipped. A parse failure,
                              // including a number beyond int range, skips only that entry because
                              // the catch is per entry.
                              if (fields.length == 3) {
                                 try {
                                    int uid = Integer.parseInt(fields[0]);
                                    int sent = Integer.parseInt(fields[1]);
                                    int received = Integer.parseInt(fields[2]);
                                    if (uid >= 0) {
                                       store.recordAppConnection(uid, status.connectTime, sent, received);
                                    }

                                    txTotal += sent;
                                    rxTotal += received;
                                 } catch (Exception e) {
                                    e.printStackTrace();
                                 }
                              }
                           }
                        }

                        // The line's totals are added to the running counters in the stored status
                        // and recorded once against connectTime.
                        status.rxBytes = status.rxBytes + rxTotal;
                        status.txBytes = status.txBytes + txTotal;
                        store.recordConnection(status.connectTime, txTotal, rxTotal);
                        // statusCode counts STATS lines: values 1 and 2 do nothing, and on 3 a
                        // reload is broadcast and the counter resets to 0.
                        ++status.statusCode;
                        if (status.statusCode >= 3) {
                           this.service.broadcastAction("xnvpn.api.conn.his.action", "reload");
                           status.statusCode = 0;
                        }
                        // The status is written back last because the next STATS line re-reads it
                        // from the store for the running totals and counter.
                        store.setConnStatus(status);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            } else {
               if (line.startsWith("STATUS:ERROR:")) {
                  // The message is the text after the prefix, so STATUS:ERROR:auth broadcasts
                  // auth.
                  this.service.broadcastError(line.substring("STATUS:ERROR:".length()));
               } else {
                  this.service.broadcastError(line.substring(">FATAL:".length()));
               }

               // The reader itself keeps reading after this call until the stream ends or the
               // stopping flag is seen.
               this.service.disconnectAsync();
            }
         }
      } catch (Exception e) {
          // Any exception escaping the loop, such as a read failure or one from a branch without
          // its own catch, is logged and ends the thread.
          Log.e("xnvpn","Error:" + e.getMessage());
      }

   }
}
