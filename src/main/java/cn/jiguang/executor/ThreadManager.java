/*
 * Runs background work on a single-thread executor owned by a singleton created when the class
 * loads, and offers shutdown paths for it and for any executor passed in. execute is synchronized
 * and replaces the executor once it has been shut down, so work submitted after shutdown still
 * runs on a fresh thread; the scheduled executor is never replaced. shutdown cancels the tracked
 * scheduled futures, stops both executors and waits a bounded time for each. Log tags and messages
 * come from the STRINGS table.
 */
package cn.jiguang.executor;

import cn.jiguang.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务队列，用于执行后台任务
 */
public final class ThreadManager
{
	private static final String[] STRINGS;

	/**
	 * 单例模式
	 */
	private static ThreadManager instance;
	/**
	 * Uses one thread, so tasks run in submission order.
	 */
	private ExecutorService         executor          = Executors.newSingleThreadExecutor();
	private ScheduledExecutorService        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Bounds each of the two awaitTermination calls in shutdown, so shutdown can block for about
	 * 10 seconds in total.
	 */
	private long                    timeoutSeconds    = 5L;
	/**
	 * Weak references let futures be collected; shutdown skips entries whose referent is gone.
	 */
	private ArrayList<WeakReference<ScheduledFuture<?>>> scheduledFutures = new ArrayList<>();

	private ThreadManager()
	{
	}

	/**
	 * 获得实例
	 * @return ThreadManager
	 */
	public static ThreadManager getInstance()
	{
		// Never null after class initialization, since the static initializer creates the
		// instance.
		return instance;
	}

	/**
	 * 执行任务
	 * @param r Runnable
	 */
	public final synchronized void execute( Runnable r )
	{
		if ( this.executor.isShutdown() )
		{
			this.executor = Executors.newSingleThreadExecutor();
		}
		try
		{
			this.executor.execute( r );
		}
		catch ( RejectedExecutionException e )
		{
			// A rejected task is logged and dropped rather than thrown to the caller.
			Logger.warn( STRINGS[ 1 ], STRINGS[ 2 ] + e );
		}
	}

	/**
	 * 停止线程服务
	 */
	public final void shutdown()
	{
		try
		{
			Iterator<WeakReference<ScheduledFuture<?>>> iterator = this.scheduledFutures.iterator();
			while ( iterator.hasNext() )
			{
				ScheduledFuture scheduledFuture = ( ScheduledFuture ) iterator.next().get();
				// cancel(false) lets a running task finish and drops only runs that have not
				// started.
				if ( scheduledFuture != null )
				{
					//取消任务
					scheduledFuture.cancel( false );
				}
			}
			this.scheduledFutures.clear();
			if ( ! this.executor.isShutdown() )
			{
				this.executor.shutdown();
			}
			if ( ! this.scheduledExecutor.isShutdown() )
			{
				this.scheduledExecutor.shutdown();
			}
			// Both shutdown calls come before the waits, so the two executors drain at the same
			// time; the results of the waits are ignored.
			this.executor.awaitTermination( this.timeoutSeconds, TimeUnit.SECONDS );
			this.scheduledExecutor.awaitTermination( this.timeoutSeconds, TimeUnit.SECONDS );
		}
		catch ( Exception e )
		{
			Logger.error( STRINGS[ 1 ], STRINGS[ 0 ] + e.getMessage() );
		}
	}

	/**
	 * Stops any executor in two stages: an orderly shutdown with a 100 ms wait, then shutdownNow
	 * with another 100 ms wait, logging if it still has not ended.
	 */
	public static void shutdownExecutor( ExecutorService executorService )
	{
		Logger.debug( STRINGS[ 1 ], STRINGS[ 4 ] );
		if ( executorService == null )
		{
			Logger.info( STRINGS[ 1 ], STRINGS[ 6 ] );
			return;
		}
		try
		{
			executorService.shutdown();
			if ( ! executorService.awaitTermination( 100L, TimeUnit.MILLISECONDS ) )
			{
				executorService.shutdownNow();
				if ( ! executorService.awaitTermination( 100L, TimeUnit.MILLISECONDS ) )
				{
					Logger.debug( STRINGS[ 1 ], STRINGS[ 5 ] );
				}
			}
		}
		catch ( InterruptedException ex )
		{
			executorService.shutdownNow();
			Logger.debug( STRINGS[ 1 ], STRINGS[ 3 ] );
			// Restores the interrupt flag that the interrupted wait cleared, so callers can still
			// see it.
			Thread.currentThread().interrupt();
		}
		Logger.debug( STRINGS[ 1 ], STRINGS[ 7 ] );
	}

	/**
	 * 还原混淆的字符串
	 */
	private static String decode( String encoded )
	{
		char[] chars = encoded.toCharArray();
		for ( int i = 0; i < chars.length; i++ )
		{
			int mod = i % 5;
			int mask = mod == 0 ? 8 : ( mod == 1 ? 49 : ( mod == 2 ? 37 : ( mod == 3 ? 64 : 59 ) ) );
			chars[ i ] = ( char ) ( chars[ i ] ^ mask );
		}
		return new String( chars ).intern();
	}

	static
	{
		// Builds STRINGS first and then the singleton, so the instance exists as soon as the class
		// is loaded.
		String[] encoded = { "", "", "", "", "", "", "", "" };
		String[] decoded = new String[ encoded.length ];
		for ( int index = 0; index < encoded.length; index++ )
		{
			decoded[ index ] = decode( encoded[ index ] );
		}
		STRINGS = decoded;
		instance = new ThreadManager();
	}
}
